/*
 * Tells the fragment the camera is idle once a camera animation finishes; cancellation does
 * nothing.
 */
package com.braderel.pro.ui.other.maps.google

import com.google.android.gms.maps.GoogleMap

class CameraByAddressFinishCallback1(
    private val fragment: FragmentGMap
) : GoogleMap.CancelableCallback {

    override fun onCancel() {

    }

    override fun onFinish() {
        fragment.onCameraIdle()
    }
}
