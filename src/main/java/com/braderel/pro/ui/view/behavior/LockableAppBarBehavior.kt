/*
 * Locks an AppBarLayout in place. The drag callback refuses drags, nested scrolls from the content
 * are not accepted, and touches are neither intercepted nor handled. The two constructors let it
 * be created in code or declared in a layout.
 */
package com.braderel.pro.ui.view.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * App bar behavior that keeps the bar where it is: neither dragging it nor scrolling the content
 * moves it.
 */
class LockableAppBarBehavior : AppBarLayout.Behavior {

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
        })
    }

    /**
     * Declining the nested scroll means the bar receives none of that scroll's later calls, so
     * scrolling the content leaves its offset unchanged.
     */
    override fun onStartNestedScroll(
        parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View,
        nestedScrollAxes: Int, type: Int
    ): Boolean = false

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean = false

    override fun onTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean = false
}
