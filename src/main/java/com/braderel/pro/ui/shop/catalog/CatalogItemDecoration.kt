/*
 * Spaces the catalog grid's cells by view type without drawing dividers. Insets come from
 * dimension resources read through the fragment's root on each call, so it needs the fragment's
 * view to exist. The grid's span lookup gives each cell's column, so the outer columns get the
 * wider margin.
 */
package com.braderel.pro.ui.shop.catalog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R

class CatalogItemDecoration(
    private val layoutManager: GridLayoutManager,
    private val fragment: CatalogFragment,
    context: Context
):DividerItemDecoration(context,DividerItemDecoration.VERTICAL)  {

    override fun getItemOffsets(
        outRect: Rect,
        view: View, parent: RecyclerView,
        state: RecyclerView.State
    ) {
        parent.getChildAdapterPosition(view).also { index ->
            if (index != RecyclerView.NO_POSITION) {
                // Types other than 105, 203 and 103 leave outRect unchanged.
                val viewType = parent.adapter?.getItemViewType(index)
                // spanIndex comes from the same lookup the grid uses for this position.
                val spanIndex = layoutManager.spanSizeLookup?.getSpanIndex(
                    index,
                    fragment.spanCount
                )

                val smallMarginXS =
                    fragment.root.context.resources.getDimensionPixelSize(R.dimen.space_small_xs)
                val normalMarginML =
                    fragment.root.context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)

                when (viewType) {
                    105 -> outRect.set(
                        normalMarginML,
                        smallMarginXS,
                        normalMarginML,
                        smallMarginXS
                    )
                    203 -> {
                        outRect.set(
                            normalMarginML,
                            smallMarginXS,
                            normalMarginML,
                            smallMarginXS
                        )
                    }
                    // Example with spanCount 2: spanIndex 0 gets left ML and right XS, and
                    // spanIndex 1 gets left XS and right ML, so the outer edges line up with the
                    // ML inset of full-width rows.
                    103 -> {

                        outRect.set(
                            if (spanIndex == 0) normalMarginML else smallMarginXS,
                            smallMarginXS,
                            if (spanIndex == fragment.spanCount - 1) normalMarginML else smallMarginXS,
                            smallMarginXS
                        )
                    }

                }
            }
        }
    }

    override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // only offsets are applied, no divider is drawn
    }
}
