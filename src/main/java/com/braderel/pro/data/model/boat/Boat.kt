/*
 * Boat model placed on a map through its numeric coordinates and identified by its integer id.
 * Secondary constructors delegate to the primary one and then fill subsets of fields, leaving the
 * rest at defaults such as status free and capacity 1. Equality and hashing use only id, so copies
 * with different fields match in sets and maps.
 */
package com.braderel.pro.data.model.boat

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.map_objects.OnMapAttachable

data class Boat(
    var id: Int,
) : OnMapAttachable, IHasId {
    var name: String = ""
    var description: String = ""
    var capacity: Int = 1
    var photo: List<String> = listOf()
    var tagList: List<String> = listOf()
    /**
     * Defaults to BOAT_STATUS_FREE; the companion defines the free and reserved values.
     */
    var status: String = BOAT_STATUS_FREE
    var timetableList: List<TimetableItem> = listOf()

    var lat: Double = 0.0
    var lon: Double = 0.0

    // Favorites
    var inFavorites: Boolean = false
    var dock: Dock? = null
    var captain: Captain? = null

    var cost: String? = null
    var availableFrom: String? = null

    /**
     * Built fresh on each read from lat and lon, so it follows later coordinate changes.
     */
    override val location: LatLng get() = LatLng(lat, lon)

    // Constructors for convenience
    constructor(id: Int, lat: Double, lon: Double) : this(id) {
        this.id = id
        this.lat = lat
        this.lon = lon
    }

    /**
     * Delegates to the coordinate constructor, then adds status, which otherwise stays free.
     */
    constructor(id: Int, lat: Double, lon: Double, status: String) : this(id, lat, lon) {
        this.id = id
        this.lat = lat
        this.lon = lon
        this.status = status
    }

    constructor(id: Int, name: String) : this(id) {
        this.id = id
        this.name = name
    }

    /**
     * Fills listing fields; description, coordinates, dock, tags, timetable and status stay at
     * their defaults.
     */
    constructor(
        id: Int,
        name: String,
        inFavorites: Boolean,
        captain: Captain?,
        photo: List<String>,
        cost: String?,
        capacity: Int,
        availableFrom: String?
    ) : this(id) {
        this.id = id
        this.name = name
        this.inFavorites = inFavorites
        this.captain = captain
        this.photo = photo
        this.cost = cost
        this.capacity = capacity
        this.availableFrom = availableFrom
    }

    /**
     * Sets everything except capacity, cost and availableFrom, which stay 1, null and null.
     */
    constructor(
        id: Int,
        name: String,
        description: String,
        lat: Double,
        lon: Double,
        inFavorites: Boolean,
        dock: Dock?,
        captain: Captain?,
        photo: List<String>,
        tagList: List<String>,
        timetableList: List<TimetableItem>,
        status: String
    ) : this(id) {
        this.id = id
        this.name = name
        this.description = description
        this.lat = lat
        this.lon = lon
        this.inFavorites = inFavorites
        this.dock = dock
        this.captain = captain
        this.photo = photo
        this.tagList = tagList
        this.status = status
        this.timetableList = timetableList
    }

    /**
     * Unique object id.
     */
    override val uniqueId: String
        get() = id.toString()

    /**
     * Leaves out capacity, cost and availableFrom.
     */
    override fun toString(): String {
        return "Boat(id=$id, name='$name', description='$description', lat=$lat, lon=$lon, " +
                "inFavorites=$inFavorites, dock=$dock, captain=$captain, " +
                "photo=$photo, tagList=$tagList, status='$status', timetableList=$timetableList)"
    }

    /**
     * Only id counts, as in hashCode, so boats with equal ids but other differing fields are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Boat) return false
        return this.id == other.id
    }

    override fun hashCode(): Int = this.id

    /**
     * Nested dock summary kept on a boat, a separate class from the top-level Dock model with an
     * Int id.
     */
    class Dock(val id: String, val name: String)

    class Captain(val name: String, val rating: String, val photo: String, val rateCount: String)

    companion object {
        const val BOAT_STATUS_FREE = "free"
        const val BOAT_STATUS_RESERVED = "reserved"
    }
}
