package com.braderel.pro.data.model.map_objects

import com.google.android.gms.maps.model.LatLng

/**
 * An object that can be shown as a marker on the map.
 */
interface OnMapAttachable {
    val location: LatLng
}
