/*
 * Stores one city as a Room row in CityEntity, with coordinates, currency and a polygon string,
 * while its contacts live in contactList, which Room skips. The secondary constructor sets every
 * field and leaves id at zero for Room to assign.
 */
package com.braderel.pro.data.model.tenant

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng

/**
 * City info for user - contacts etc.
 *
 */
@Entity(tableName = "CityEntity")
data class City(@PrimaryKey(autoGenerate = true) var id: Long = 0) {
    var cityId: String = ""
    var cityName: String = ""
    var lat: Double = 0.0
    var lon: Double = 0.0
    var currency: String = ""

    @Deprecated("Use contactList")
    var phone: String = ""
    var polygon: String = ""
    @Ignore
    var contactList: List<CityContact> = emptyList()

    /**
     * Built anew from lat and lon on each read, so with nothing set it gives 0.0, 0.0.
     */
    val location: LatLng
        get() = LatLng(lat, lon)

    constructor(
        cityId: String, cityName: String, lat: Double, lon: Double, currency: String,
        phone: String, contactList: List<CityContact>, polygon: String
    ) : this() {
        this.cityId = cityId
        this.cityName = cityName
        this.lat = lat
        this.lon = lon
        this.currency = currency
        this.phone = phone
        this.contactList = contactList
        this.polygon = polygon
    }

    override fun toString(): String {
        return "City(cityId=$cityId, cityName=$cityName, contacts:${contactList.size})"
    }

    /**
     * Equality and hashing use only the row id, so all unsaved cities, each with id 0, compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is City) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
