/*
 * Adds to BaseAddress the Room columns, the Parcelable round trip and the type constants for an
 * address. The Parcel constructor reads fields in exactly the order writeToParcel writes them, so
 * a field added to one must be added at the same position in the other. Equality and hashing look
 * only at position, orderId and hash, and uniqueId exposes hash for IHasId, so addresses with
 * different text but the same three values count as the same.
 */
package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.util.toInt

/**
 * POJO for all the address objects in the app.
 *
 * @property id unique identifier
 * @property city city which user selected, e.g. Moscow
 * @property street self explanatory
 * @property house self explanatory
 * @property housing self explanatory, may be empty for some addresses
 * @property lat latitude
 * @property lon longitude
 * @property label address label
 *
 * @property type internal type of address
 */
@Entity(tableName = "addressentity")
class Address : BaseAddress, IHasId, Parcelable {


    constructor() : super() {
        // no-arg constructor
    }

    constructor(isEmpty: Boolean, useType: String) {
        this.isEmpty = isEmpty
        this.useType = useType
    }

    constructor(isEmpty: Boolean, useType: String, label: String) {
        this.isEmpty = isEmpty
        this.useType = useType
        this.label = label
    }

    constructor(useType: String, type: String) {
        this.useType = useType
        this.type = type
    }

    constructor(city: String, street: String, house: String,
                housing: String, porch: String, lat: String,
                lon: String, label: String) : super() {
        this.city = city
        this.street = street
        this.house = house
        this.housing = housing
        this.porch = porch
        this.lat = lat
        this.lon = lon
        this.label = label
    }

    /**
     * Coordinates are stored as Double.toString text, so LatLng(55.75, 37.62) gives lat "55.75"
     * and lon "37.62"; every other field keeps its default.
     */
    constructor(loc: LatLng): super() {
        lat = loc.latitude.toString()
        lon = loc.longitude.toString()
    }

    /**
     * Rebuilds an address from a parcel; a null string read back becomes an empty string, except
     * lat and lon, which take the read value as is.
     */
    constructor(p: Parcel): super() {
        id = p.readLong()
        position = p.readInt()
        orderId = p.readLong()
        label = p.readString() ?: ""
        city = p.readString() ?: ""
        street = p.readString() ?: ""
        house = p.readString() ?: ""
        housing = p.readString() ?: ""
        porch = p.readString() ?: ""
        lat = p.readString()
        lon = p.readString()
        comment = p.readString() ?: ""
        useType = p.readString() ?: ""
        type = p.readString() ?: ""
        hash = p.readString() ?: ""
        apt = p.readString() ?: ""
        // Flags travel as one byte each, and any nonzero byte reads as true.
        isGps = p.readByte().toInt() != 0
        isEmpty = p.readByte().toInt() != 0
        // intercom is nullable, but a null written by writeToParcel comes back here as an empty
        // string, so a round trip does not keep null.
        intercom = p.readString() ?: ""
        floor = p.readString() ?: ""
        responsiblePhone = p.readString() ?: ""
        refinement = p.readString() ?: ""
    }

    var type: String = ""
    var hash: String = ""
    var apt: String = ""
    var floor: String = ""
    var responsiblePhone: String = ""
    var refinement: String = ""
    /**
     * reverseType is neither parceled nor compared, so an address rebuilt from a parcel always has
     * "house".
     */
    var reverseType: String = "house"

    /**
     * Zero lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /**
     * position is stored under the column name addressId, not as the primary key.
     */
    @ColumnInfo(name = "addressId")
    var position: Int = 0
    var orderId: Long = 0
    var isGps: Boolean = false
    var isEmpty: Boolean = false

    var intercom: String? = null

    /**
     * This order is the wire format the Parcel constructor reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(position)
        dest.writeLong(orderId)
        dest.writeString(label)
        dest.writeString(city)
        dest.writeString(street)
        dest.writeString(house)
        dest.writeString(housing)
        dest.writeString(porch)
        dest.writeString(lat)
        dest.writeString(lon)
        dest.writeString(comment)
        dest.writeString(useType)
        dest.writeString(type)
        dest.writeString(hash)
        dest.writeString(apt)
        dest.writeByte(isGps.toInt().toByte())
        dest.writeByte(isEmpty.toInt().toByte())
        dest.writeString(intercom)
        dest.writeString(floor)
        dest.writeString(responsiblePhone)
        dest.writeString(refinement)
    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the static CREATOR field, which this named companion
     * provides; it also holds the address type constants.
     */
    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            return Address(parcel)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }

        const val TYPE_OF_ADDRESS = "type_of_address"
        const val ADDRESS_TYPE_USER = "other"
        const val ADDRESS_TYPE_HOME = "home"
        const val ADDRESS_TYPE_WORK = "work"

        const val TYPE_CURRENT = "CURRENT"
        const val TYPE_AUTOCOMPLETE = "AUTOCOMPLETE"
        const val TYPE_HISTORY = "HISTORY"
        const val TYPE_MAP_FAKE = "SELECT_ON_THE_MAP"
        const val TYPE_FAKE = "FAKE"
        const val TYPE_ROUTE = "ROUTE"
        const val TYPE_REVERSE = "REVERSE"
        const val TYPE_SAVED = "SAVED"
    }

    /**
     * The class must match exactly, so a subclass instance never equals an Address; text fields
     * and coordinates are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Address

        if (position != other.position) return false
        if (orderId != other.orderId) return false
        if (hash != other.hash) return false

        return true
    }

    /**
     * Uses the same three fields as equals; for position 2 and orderId 5 the running value is
     * 31*2+5 = 67 before hash is mixed in.
     */
    override fun hashCode(): Int {
        var result = position
        result = 31 * result + orderId.hashCode()
        result = 31 * result + hash.hashCode()
        return result
    }

    override val uniqueId: String
        get() = hash
}
