/*
 * Wraps a whole items adapter as a single row of an outer adapter, so a concatenated list can show
 * it as a titled grid section. The one view holder inflates a nested RecyclerView and gives it a
 * vertical grid whose span sizes follow the inner adapter's view types. It also adds a spacing
 * decoration once. On bind, the inner adapter is attached and the header text, debounced action
 * button and their visibility are set from headerText and action. Both are mutable and read at
 * each bind.
 */
package com.braderel.pro.ui.base.recyclerview.concat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.util.ui.DebouncingClickListener

class ConcatGridAdapter(
    private val context: Context,
    private val adapter: BaseItemsAdapter,
    private val spanCount: Int = 1,
    var headerText: String? = null,
    var action: ((String) -> Unit)? = null
) : RecyclerView.Adapter<BaseConcatHolder<*>>() {

    inner class ConcatGridViewHolder(itemView: View) : BaseConcatHolder<BaseItemsAdapter>(itemView) {

        val root: RecyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)!!

        override fun bind(adapter: BaseItemsAdapter, title: String?, action: ((String) -> Unit)?) {
            root.adapter = adapter
            // With no title, the header text and click listener are left as they were, but the
            // header is hidden below.
            title?.let { title ->
                itemView.findViewById<View>(R.id.header)!!
                    .findViewById<TextView>(R.id.tv_title)!!.text = title
                // Debounced at 400 ms so quick repeated taps do not fire the action several times.
                itemView.findViewById<View>(R.id.header)!!.findViewById<Button>(R.id.btn_action)!!.setOnClickListener(object :
                    DebouncingClickListener(400L) {
                    override fun doClick(v: View) {
                        action?.invoke(title)
                    }
                })
            }

            // The header shows only with a title and a non-empty inner list. Both visibilities are
            // set on every bind so a recycled holder does not keep old state.
            itemView.findViewById<View>(R.id.header)!!.visibility = if (title != null && adapter.itemList.isNotEmpty()) View.VISIBLE else View.GONE
            itemView.findViewById<View>(R.id.header)!!.findViewById<Button>(R.id.btn_action)!!.visibility =
                if (action == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * The whole inner adapter lives in one row, so there is always exactly one outer item.
     */
    override fun getItemCount(): Int = 1

    /**
     * Position is always 0 here, so the outer type is the inner adapter's first item type.
     */
    override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConcatHolder<*> {
        val view = LayoutInflater.from(context).inflate(R.layout.view_recyclerview, parent, false)
        val manager = GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // These view types take the full row, all others a single span
                return when (this@ConcatGridAdapter.adapter.getItemViewType(position)) {
                    // Example with spanCount 3: a 102 item takes one of three columns, while a 105
                    // item fills the whole row.
                    102, 103 -> 1
                    105, 106, 107, 109, 115 -> spanCount
                    203 -> spanCount
                    else -> 1
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = manager
        // The guard keeps the shared decoration from being added twice to the same RecyclerView.
        if (view.findViewById<RecyclerView>(R.id.recycler_view)!!.itemDecorationCount == 0) {
            view.findViewById<RecyclerView>(R.id.recycler_view)!!.addItemDecoration(itemDecoration)
        }
        return ConcatGridViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseConcatHolder<*>, position: Int) {
        when (holder) {
            is ConcatGridViewHolder -> holder.bind(adapter, headerText, action)
        }
    }

    /**
     * Only offsets are applied; onDraw is empty, so no divider lines are drawn.
     */
    private val itemDecoration = object : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {}

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Views without an adapter position get no offsets.
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val viewType = parent.adapter?.getItemViewType(position) ?: return

            // Dimensions are re-read on each call; view types other than 105, 103 and 102 get no
            // offsets.
            val margin8 = context.resources.getDimensionPixelSize(R.dimen.space_small_ms)
            val margin4 = context.resources.getDimensionPixelSize(R.dimen.space_small_s)
            val margin2 = context.resources.getDimensionPixelSize(R.dimen.space_small_xs)
            val marginMS = context.resources.getDimensionPixelSize(R.dimen.space_small_m)
            val marginM = context.resources.getDimensionPixelSize(R.dimen.space_medium_s)
            val marginL = context.resources.getDimensionPixelSize(R.dimen.space_medium_m)
            val marginXL = context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)

            when (viewType) {
                105 -> {
                    outRect.top = marginMS
                    outRect.bottom = marginM
                    outRect.left = marginXL
                    outRect.right = marginXL
                }
                // The span index is computed for two spans whatever spanCount is. The left column
                // gets the wide outer margin on its left and a narrow gap on its right, and the
                // right column gets the mirror image.
                103 -> {
                    val gridLayoutManager = parent.layoutManager as GridLayoutManager
                    val spanSizeLookup = gridLayoutManager.spanSizeLookup
                    if (spanSizeLookup?.getSpanIndex(position, 2) == 0) {
                        outRect.left = marginXL
                        outRect.right = margin2
                    } else {
                        outRect.left = margin2
                        outRect.right = marginXL
                    }
                    outRect.top = margin2
                    outRect.bottom = margin2
                }
                // With spanCount 3, index 0 gets left marginXL, index 2 gets right marginXL, and
                // index 1 gets margin2 on both sides. With spanCount 1, index 0 matches the first
                // branch, so only the left margin is set.
                102 -> {
                    val gridLayoutManager = parent.layoutManager as GridLayoutManager
                    val spanSizeLookup = gridLayoutManager.spanSizeLookup
                    if (spanSizeLookup?.getSpanIndex(position, spanCount) == 0) {
                        outRect.left = marginXL
                    } else if (spanSizeLookup?.getSpanIndex(position, spanCount) ==
                        spanCount - 1
                    ) {
                        outRect.right = marginXL
                    } else {
                        outRect.left = margin2
                        outRect.right = margin2
                    }
                    outRect.top = margin4
                    outRect.bottom = margin4
                }
            }
        }
    }
}
