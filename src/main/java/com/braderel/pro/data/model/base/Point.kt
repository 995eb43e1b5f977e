/*
 * Stores coordinates as nullable strings, parsing them into a LatLng on read and writing them back
 * from one.
 */
package com.braderel.pro.data.model.base

import com.google.android.gms.maps.model.LatLng

/**
 * Base class for geographical point.
 */
abstract class Point {

    /**
     * Null, empty or unparsable text reads as 0.0 through location.
     */
    var lat: String? = ""
    var lon: String? = ""

    /**
     * Cast latitude & longitude to [com.google.android.gms.maps.model.LatLng]
     */
    val location: LatLng
        get() = LatLng(
            lat?.toDoubleOrNull() ?: 0.0,
            lon?.toDoubleOrNull() ?: 0.0
        )

    abstract fun isFakePoint(): Boolean

    /**
     * Nonempty but unparsable text still counts as present here.
     */
    fun isAddressEmpty(): Boolean = lat.isNullOrEmpty() || lon.isNullOrEmpty()

    fun setLocation(latLng: LatLng) {
        lat = latLng.latitude.toString()
        lon = latLng.longitude.toString()
    }

    override fun toString(): String {
        return "Point(lat=$lat, lon=$lon)"
    }
}
