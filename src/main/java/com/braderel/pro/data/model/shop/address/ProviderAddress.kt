/*
 * A provider point kept in Room under the pair providerId and addressId, with its delivery zones
 * alongside. Room builds rows through the empty constructor, and server data goes through the long
 * one, which fills the position and address fields inherited from BaseAddress as well as this
 * class's own. The zones are not a column, so they live only in memory; their stored form is
 * ProviderAddressPolygon, which is keyed by the same addressId.
 */
package com.braderel.pro.data.model.shop.address

import androidx.room.Entity
import androidx.room.Ignore
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId

/**
 * A provider's point (restaurant, shop) with its delivery zones.
 *
 * @property deliveryType the delivery types it offers, as a string made by CollectionHelper
 * @property period working hours, e.g. "09:00-21:00"
 */
@Entity(tableName = "provideraddress", primaryKeys = ["providerId", "addressId"])
class ProviderAddress() : BaseAddress(), IHasId {

    var addressId: String = ""
    var providerId: String = ""
    var isAddressEnabled: Boolean = true
    var disabledAddressMessage: String = ""
    var deliveryType: String = ""
    var isWorkingNow: Boolean = false
    var period: String = ""
    var periodText: String? = null
    var mobileAutobannerText: String = ""
    var mobileAutobannerImage: String = ""
    @Ignore
    var polygons: List<ProviderAddressPolygon> = emptyList()

    /**
     * providerId is not among the parameters, so it stays "" until assigned, though it is half of
     * the primary key.
     */
    constructor(
        lat: String,
        lon: String,
        addressId: String,
        isAddressEnabled: Boolean,
        disabledAddressMessage: String,
        deliveryType: String,
        isWorkingNow: Boolean,
        label: String,
        city: String,
        street: String,
        house: String,
        housing: String,
        period: String,
        periodText: String?,
        porch: String,
        polygons: List<ProviderAddressPolygon>
    ) : this() {
        this.lat = lat
        this.lon = lon
        this.addressId = addressId
        this.isAddressEnabled = isAddressEnabled
        this.disabledAddressMessage = disabledAddressMessage
        this.deliveryType = deliveryType
        this.isWorkingNow = isWorkingNow
        this.label = label
        this.city = city
        this.street = street
        this.house = house
        this.housing = housing
        this.period = period
        this.periodText = periodText
        this.porch = porch
        this.polygons = polygons
    }

    /**
     * Both read the inherited location rather than the lat and lon strings.
     */
    val latitude: Double
        get() = location.latitude

    val longitude: Double
        get() = location.longitude

    /**
     * Built from addressId alone, so providerId plays no part in it.
     */
    override val uniqueId: String
        get() = "ProviderAddress_$addressId"

    override fun toString(): String {
        return "ProviderAddress(addressId='$addressId', providerId='$providerId', label='$label', " +
                "deliveryType='$deliveryType', period='$period', polygons=$polygons)"
    }
}
