/*
 * When a camera animation ends normally, forwards to the fragment's onCameraIdle; onCancel stays
 * empty.
 */
package com.braderel.pro.ui.other.maps.google

import com.google.android.gms.maps.GoogleMap

class CameraByMarkersFinishCallback2(
    private val fragment: FragmentGMap
) : GoogleMap.CancelableCallback {

    override fun onCancel() {

    }

    override fun onFinish() {
        fragment.onCameraIdle()
    }
}
