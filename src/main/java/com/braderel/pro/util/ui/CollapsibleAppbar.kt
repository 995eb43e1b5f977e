package com.braderel.pro.util.ui

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.google.android.material.appbar.AppBarLayout

/**
 * App bar whose children can be made to stop scrolling with the content.
 */
class CollapsibleAppbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppBarLayout(context, attrs) {

    /**
     * Scroll flags of the children as the layout set them, kept while scrolling is off.
     */
    private val savedScrollFlags = SparseIntArray()

    /**
     * With scrollable false every child of appBar gets no scroll flags, so the bar stays as it
     * is; true gives the children their own flags back.
     */
    fun setScrollable(appBar: AppBarLayout, scrollable: Boolean) {
        for (i in 0 until appBar.childCount) {
            val child = appBar.getChildAt(i)
            val params = child.layoutParams as LayoutParams
            if (scrollable) {
                params.scrollFlags = savedScrollFlags.get(i, params.scrollFlags)
            } else {
                if (params.scrollFlags != 0) savedScrollFlags.put(i, params.scrollFlags)
                params.scrollFlags = 0
            }
            child.layoutParams = params
        }
    }
}
