/*
 * Stores one contact entry of a city as a Room row in CityContactEntity, tied to the city by the
 * city_id string, with a name, a contact type and a value.
 */
package com.braderel.pro.data.model.tenant

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "CityContactEntity")
data class CityContact(
    @ColumnInfo(name = "city_id")
    val cityId: String,
    val name: String,
    @ColumnInfo(name = "contactType")
    val type: String,
    val value: String
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Equality and hashing skip the generated id and compare cityId, name, type and value, so a
     * contact read back from the table equals a newly built one with the same content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CityContact) return false

        if (cityId != other.cityId) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cityId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "CityContacts(id=$id, cityId='$cityId', name='$name', type='$type', value='$value')"
    }
}
