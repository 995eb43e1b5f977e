package com.braderel.pro.data.model

import com.google.android.gms.maps.model.LatLng

/**
 * A point of a trip's route line on the map.
 */
data class RouteLinePoint(val location: LatLng)
