package com.braderel.pro.ui.other.maps.google

import kotlin.jvm.internal.Ref

/**
 * The shared Ref lets a stream of MOVE events reach callBack once until another action arrives.
 */
class TouchMotionCallback(
    private val previousAction: Ref.IntRef,
    private val fragment: FragmentGMap
) : TouchableWrapper.MotionCallback {

    // Forwards only actions that differ from the last one reported
    override fun onAction(action: Int) {
        if (previousAction.element != action) {
            previousAction.element = action
            fragment.callBack?.onMotionAction(action)
        }
    }
}
