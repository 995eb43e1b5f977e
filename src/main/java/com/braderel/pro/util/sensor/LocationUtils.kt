package com.braderel.pro.util.sensor

import android.location.Location

object LocationUtils {

    /**
     * A fix at 0,0 carries no position.
     */
    fun isLocationEmpty(location: Location?): Boolean =
        location == null || (location.latitude == 0.0 && location.longitude == 0.0)
}
