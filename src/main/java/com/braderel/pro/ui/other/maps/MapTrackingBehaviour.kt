/*
 * Anchor modes for camera tracking, reported through MapFragmentCallback.onAnchorUpdated.
 */
package com.braderel.pro.ui.other.maps

enum class MapTrackingBehaviour {
    ANCHOR_OFF,
    ANCHOR_A,
    ANCHOR_A_DRIVER,
    ANCHOR_DRIVER_ADDRESSES
}
