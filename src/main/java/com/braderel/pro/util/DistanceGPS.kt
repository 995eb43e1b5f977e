/*
 * Computes great-circle distances between coordinates with the haversine formula and a 6371 km
 * Earth radius, so results are in kilometres. The LatLng overload passes its coordinates to the
 * four-argument version, and getDistanceRound repeats the formula but rounds to one decimal.
 * convertMeterToKilometer is a separate formatter for metre counts.
 */
package com.braderel.pro.util

import com.google.android.gms.maps.model.LatLng
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt
import kotlin.math.sqrt

object DistanceGPS {

    fun getDistance(location1: LatLng, location2: LatLng): Double {
        return getDistance(location1.latitude, location1.longitude, location2.latitude, location2.longitude)
    }

    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // The central angle is in radians. Multiplying it by the Earth radius in km gives the arc
        // length.
        val c = 2 * Math.atan2(sqrt(a), sqrt(1 - a))
        return 6371 * c
    }

    fun getDistanceRound(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(sqrt(a), sqrt(1 - a))
        // Rounds to one decimal place: 12.345 becomes 123.45, then 123, then 12.3.
        return ((6371 * c * 10).roundToInt()) / 10.0
    }

    fun convertMeterToKilometer(totalDistance: Int): String {
        var distance = totalDistance / 1e3
        val km = BigDecimal.valueOf(distance)
        distance = km.setScale(2, RoundingMode.HALF_UP).toDouble()
        return distance.toString()
    }

}
