package com.braderel.pro.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.braderel.pro.ui.view.behavior.LockableAppBarBehavior
import com.google.android.material.appbar.AppBarLayout

/**
 * App bar that can be made to stop scrolling with the content.
 */
class CollapsibleAppbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppBarLayout(context, attrs) {

    /**
     * With scrollable false appBar stays as it is, collapsed or expanded: neither the content nor
     * a drag moves it (its children keep their scroll flags, so a collapsed bar stays collapsed);
     * true lets it scroll again.
     */
    fun setScrollable(appBar: AppBarLayout, scrollable: Boolean) {
        (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            if (scrollable) Behavior() else LockableAppBarBehavior()
    }
}
