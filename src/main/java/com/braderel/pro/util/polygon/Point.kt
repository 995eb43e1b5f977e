package com.braderel.pro.util.polygon

import com.google.android.gms.maps.model.LatLng

/**
 * A point on a plane for polygon tests: x is the latitude and y the longitude.
 */
data class Point(val x: Double, val y: Double) {

    companion object {
        fun fromLatLng(latLng: LatLng): Point = Point(latLng.latitude, latLng.longitude)
    }
}
