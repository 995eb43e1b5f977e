/*
 * Holds a car's coordinates, heading and labels and hands its position to map code through
 * OnMapAttachable's location. Equality and hashing cover lat, lon, bearing, number and isFree, but
 * not carClass or description, so cars differing only in those two compare equal.
 */
package com.braderel.pro.data.model

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.map_objects.OnMapAttachable

class Car : OnMapAttachable {

    constructor() : super()

    /**
     * Leaves number and carClass empty and isFree false.
     */
    constructor(lat: Double, lon: Double, bearing: Float) : super() {
        this.lat = lat
        this.lon = lon
        this.bearing = bearing
    }
    constructor(lat: Double, lon: Double, bearing: Float, number: String, carClass: String, isFree: Boolean) {
        this.lat = lat
        this.lon = lon
        this.bearing = bearing
        this.number = number
        this.carClass = carClass
        this.isFree = isFree
    }

    var description: String = ""
    var lat: Double = 0.0
    var lon: Double = 0.0
    var number: String = ""
    var carClass: String = ""
    var isFree: Boolean = false
    var bearing = 0f

    /**
     * Built fresh on each read, so later changes to lat or lon show up in the next location.
     */
    override val location: LatLng
        get() = LatLng(lat, lon)

    override fun toString(): String {
        return "Car(lat=$lat, lon=$lon, bearing=$bearing, number='$number', carClass=$carClass, isFree=$isFree)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Car

        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (bearing != other.bearing) return false
        if (number != other.number) return false
        if (isFree != other.isFree) return false

        return true
    }

    /**
     * Mixes the same five fields that equals compares, keeping equal cars at equal hashes.
     */
    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + bearing.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + isFree.hashCode()
        return result
    }

}
