/*
 * FlexboxLayoutManager subclass that converts layout params to its own type and keeps layout
 * failures from propagating.
 */
package com.braderel.pro.ui.base.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import timber.log.Timber

class FlexboxLayoutManagerWrapper: FlexboxLayoutManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, flexDirection: Int) : super(context, flexDirection)
    constructor(context: Context, flexDirection: Int, flexWrap: Int) : super(context, flexDirection, flexWrap)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): LayoutParams {
        // Wraps any ViewGroup.LayoutParams in FlexboxLayoutManager.LayoutParams, so children with
        // other param types can still be laid out.
        return LayoutParams(lp)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            Timber.e("Child is empty")
        }
    }
}
