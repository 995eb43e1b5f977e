/*
 * Wraps a view tree so that each finger lift and move is reported to a MotionCallback before
 * normal dispatch. A flag can stop touches from reaching the children. ACTION_UP and ACTION_MOVE
 * are reported even while touches are disabled.
 */
package com.braderel.pro.ui.other.maps.google

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchableWrapper : FrameLayout {

    constructor(context: Context) : super(context)

    private var motionCallback: MotionCallback? = null

    constructor(context: Context, motionCallback: MotionCallback) : this(context) {
        this.motionCallback = motionCallback
    }

    private var touchCallback = true

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when(ev.action){
            MotionEvent.ACTION_UP -> motionCallback?.onAction(MotionEvent.ACTION_UP)
            MotionEvent.ACTION_MOVE -> motionCallback?.onAction(MotionEvent.ACTION_MOVE)
            else -> {}
        }
        // When disabled, super is skipped and false is returned, so no child receives the event.
        return if (touchCallback) {
            super.dispatchTouchEvent(ev)
        } else {
            false
        }
    }

    fun enableTouchCallback(enabled: Boolean){
        touchCallback = enabled
    }

    interface MotionCallback {
        fun onAction(action: Int)
    }
}
