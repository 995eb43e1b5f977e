/*
 * Dock model placed on a map at numeric coordinates, holding its boats and photos; identity rests
 * on id alone.
 */
package com.braderel.pro.data.model.boat

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.map_objects.OnMapAttachable

data class Dock(var id: Int) : OnMapAttachable {
    var name: String = ""
    var boats: List<Boat> = listOf()
    var photo: List<String> = listOf()
    var lat: Double = 0.0
    var lon: Double = 0.0
    var workingTime: String? = null

    /**
     * Recomputed from lat and lon on every read.
     */
    override val location: LatLng get() = LatLng(lat, lon)

    constructor(
        id: Int,
        lat: Double,
        lon: Double
    ) : this(id) {
        this.id = id
        this.lat = lat
        this.lon = lon
    }

    /**
     * Sets every field; the three-argument form leaves name empty, lists empty and workingTime
     * null.
     */
    constructor(
        id: Int,
        lat: Double,
        lon: Double,
        name: String,
        workingTime: String,
        photo: List<String>,
        boats: List<Boat>
    ) : this(id) {
        this.id = id
        this.lat = lat
        this.lon = lon
        this.name = name
        this.workingTime = workingTime
        this.photo = photo
        this.boats = boats
    }

    /**
     * Equality and hash use only id; for example, two docks with id 5 but different boats are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Dock) return false
        return this.id == other.id
    }

    override fun hashCode(): Int = id

    override fun toString(): String {
        return "Dock(id=$id)"
    }
}
