/*
 * Calls the fragment's onCameraIdle when a camera animation completes; a cancelled animation
 * triggers nothing.
 */
package com.braderel.pro.ui.other.maps.google

import com.google.android.gms.maps.GoogleMap

class CameraByAddressFinishCallback2(
    private val fragment: FragmentGMap
) : GoogleMap.CancelableCallback {

    override fun onCancel() {

    }

    override fun onFinish() {
        fragment.onCameraIdle()
    }
}
