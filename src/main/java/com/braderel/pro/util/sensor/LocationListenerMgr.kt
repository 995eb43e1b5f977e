package com.braderel.pro.util.sensor

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object LocationListenerMgr {

    /**
     * True when the device location setting is on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }
}
