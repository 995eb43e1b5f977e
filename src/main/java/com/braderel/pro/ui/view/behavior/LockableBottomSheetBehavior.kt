/*
 * Bottom sheet behavior with an on/off switch. While swipeEnabled is false, every touch and
 * nested-scroll hook returns false or does nothing, so neither dragging the sheet nor scrolling
 * its content moves it. While it is true, each hook defers to BottomSheetBehavior. changedState is
 * never read here; it holds only what the owner assigns.
 */
package com.braderel.pro.ui.view.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Bottom sheet behavior whose dragging can be switched off; the sheet then moves only when its
 * state is set from code.
 */
class LockableBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Read on every event, so switching it takes effect at the next touch or scroll event.
     */
    var swipeEnabled = true

    /**
     * The latest state, as reported by the owner's callback.
     */
    var changedState = STATE_COLLAPSED

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        swipeEnabled && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        swipeEnabled && super.onTouchEvent(parent, child, event)

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View,
        axes: Int, type: Int
    ): Boolean = swipeEnabled &&
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    /**
     * This is guarded as well as the start, so a nested scroll that began while enabled stops
     * moving the sheet once swipeEnabled turns false. Without super, consumed is left as given.
     */
    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
        consumed: IntArray, type: Int
    ) {
        if (swipeEnabled) super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    }

    /**
     * The end of a nested scroll is likewise not passed on while disabled, matching the skipped
     * pre-scrolls.
     */
    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        if (swipeEnabled) super.onStopNestedScroll(coordinatorLayout, child, target, type)
    }

    /**
     * Returning false while disabled leaves the fling to the content.
     */
    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout, child: V, target: View, velocityX: Float, velocityY: Float
    ): Boolean = swipeEnabled && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
}
