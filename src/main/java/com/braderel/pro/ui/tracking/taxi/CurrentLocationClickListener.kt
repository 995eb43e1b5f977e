/*
 * On a debounced tap, asks the tracking activity to check location permissions; if the fragment
 * already has a location, the map camera moves there and draws the marker, otherwise nothing more
 * happens.
 */
package com.braderel.pro.ui.tracking.taxi

import android.view.View

import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.ui.DebouncingClickListener

class CurrentLocationClickListener(
    private val mills: Long, private val fragment: TrackingTaxiFragment
) : DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        (fragment.activity as TrackingActivity).checkLocationPermissions()
        fragment.currentLocation?.let {
            fragment.mapController?.showCurrentLocation(
                currentLatLng = it,
                isPointFromUserInput = false,
                moveProviderCamera = true,
                changeAnchor = true,
                needDrawMarker = true
            )
        }
    }
}
