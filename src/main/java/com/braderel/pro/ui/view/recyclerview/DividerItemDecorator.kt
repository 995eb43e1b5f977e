package com.braderel.pro.ui.view.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R

/**
 * Draws the divider drawable under each visible child. Both paddings default to 60 px unless
 * non-null values are passed in.
 */
class DividerItemDecorator(
    val context: Context,
    private val includeEndPosition: Boolean,
    private val withSidePadding: Boolean,
    startPadding: Int?,
    endPadding: Int?,
    private val withCustomOffset: Boolean
) : RecyclerView.ItemDecoration() {
    private val divider: Drawable
    private var startPadding = 60
    private var endPadding = 60

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + if (withSidePadding) startPadding else 0
        val right = parent.width - parent.paddingRight - if (withSidePadding) endPadding else 0
        // This is the last child index drawn, inclusive. With 5 children the loop covers 0..3 when
        // includeEndPosition is false and 0..4 when true. With no children the range is empty.
        val childCount = parent.childCount - if (includeEndPosition) 1 else 2
        for (i in 0..childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts just below the child's bottom margin.
            val top = child.bottom + params.bottomMargin
            // With a custom offset the divider is extended by divider_medium, so it fills the gap
            // that getItemOffsets reserves.
            val bottom = top + divider.intrinsicHeight + if (withCustomOffset) context.resources.getDimensionPixelSize(R.dimen.divider_medium) else 0
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (withCustomOffset) {
            val position = parent.getChildAdapterPosition(view)
            // The last adapter item gets no offset unless includeEndPosition is set. For example,
            // with itemCount 5 and the flag false, only positions 0..3 get one.
            if (position < state.itemCount - if (includeEndPosition) 0 else 1) {
                val offset = context.resources.getDimensionPixelSize(R.dimen.divider_medium)
                outRect.bottom = offset
            }
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }

    /**
     * Sets padding at the start and the end of divider according to the type
     *
     * @param dividerType - type of divider: [DIVIDER_SMALL], [DIVIDER_MEDIUM] or [DIVIDER_BIG]
     */
    private fun prepareSizes(dividerType: Int) {
        when (dividerType) {
            DIVIDER_SMALL -> {
                endPadding = context.resources.getDimensionPixelSize(R.dimen.divider_small)
                startPadding = context.resources.getDimensionPixelSize(R.dimen.divider_small)
            }
            DIVIDER_MEDIUM -> {
                endPadding = context.resources.getDimensionPixelSize(R.dimen.divider_medium)
                startPadding = context.resources.getDimensionPixelSize(R.dimen.divider_medium)
            }
            DIVIDER_BIG -> {
                endPadding = context.resources.getDimensionPixelSize(R.dimen.divider_big)
                startPadding = context.resources.getDimensionPixelSize(R.dimen.divider_big)
            }
            else -> {
            }
        }
    }

    companion object {
        /* constants */
        const val DIVIDER_SMALL = 1
        const val DIVIDER_MEDIUM = 2
        const val DIVIDER_BIG = 3
    }

    /**
     * Constructor
     *
     * @param context               - context
     * @param includeEndPosition    - flag to display divider after last view in list
     * @param withSidePadding       - flag to display paddings at the start and the end of divider
     * @param startPadding          - set custom start padding of divider
     * @param endPadding            - set custom end padding of divider
     * @param withCustomOffset      - set custom bottom offsets
     */
    init {
        // The !! throws at construction if the drawable can't be loaded.
        divider = ContextCompat.getDrawable(context, R.drawable.divider)!!
        // Only non-null arguments replace the default of 60.
        startPadding?.let { this.startPadding = it }
        endPadding?.let { this.endPadding = it }
    }
}
