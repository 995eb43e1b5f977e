/*
 * Reports a finished camera animation to the fragment's onCameraIdle and ignores cancellation.
 */
package com.braderel.pro.ui.other.maps.google

import com.google.android.gms.maps.GoogleMap

class CameraByMarkersFinishCallback1(
    private val fragment: FragmentGMap
) : GoogleMap.CancelableCallback {

    override fun onCancel() {

    }

    override fun onFinish() {
        fragment.onCameraIdle()
    }
}
