/*
 * Wraps a BaseItemsAdapter in an outer adapter with a single row. That row holds a nested
 * RecyclerView with a LinearLayoutManager, an optional header with a title and action button, and
 * an optional circle indicator. onCreateViewHolder inflates the row and builds its layout manager.
 * onBindViewHolder then passes the inner adapter, headerText and action to
 * ConcatLinearViewHolder.bind, which sets up the header, snapping, indicator and a shared spacing
 * decoration. The nested scroll position survives recycling: onViewRecycled saves the layout
 * manager state into savedState keyed by an item uniqueId, and bind ends by calling restoreState
 * to read it back.
 */
package com.braderel.pro.ui.base.recyclerview.concat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.util.ui.DebouncingClickListener
import me.relex.circleindicator.CircleIndicator2

/**
 * Always exposes exactly one row. Its view type mirrors the inner adapter's type at position 0.
 * Orientation, indicator and snap flags are fixed at construction, while headerText and action are
 * read again on each bind.
 */
class ConcatLinearAdapter(
    private val context: Context,
    val adapter: BaseItemsAdapter,
    private val orientation: Int = RecyclerView.HORIZONTAL,
    private val attachIndicator: Boolean = false,
    private val indicatorPositionOnTop: Boolean = false,
    private val attachSnapHelper: Boolean = false,
    var headerText: String? = null,
    var action: ((String) -> Unit)? = null
) : RecyclerView.Adapter<BaseConcatHolder<*>>() {

    init {
        // With PREVENT_WHEN_EMPTY, RecyclerView holds back restoring its saved state for the inner
        // adapter's list until that adapter has items, so a restore that arrives before the data
        // loads is not spent on an empty list.
        adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * Both are set in onCreateViewHolder, and reading either before a row is created throws. Each
     * new holder overwrites them with its own instances.
     */
    lateinit var layoutManager: LinearLayoutManager
    public lateinit var recyclerView: RecyclerView

    /**
     * One decoration instance is shared by every nested list and only sets item offsets. Offsets
     * are read from dimension resources in pixels on each call.
     */
    private val itemDecoration = object : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Position is within the nested list; NO_POSITION leaves outRect unchanged.
            val position = parent.getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION) {
                // parent is the nested list, so this is the inner BaseItemsAdapter's view type,
                // not the outer one. A type not listed below gets no offsets.
                val viewType = parent.adapter?.getItemViewType(position)
                val spaceSmallMs = context.resources.getDimensionPixelSize(R.dimen.space_small_ms)
                val spaceSmallS = context.resources.getDimensionPixelSize(R.dimen.space_small_s)
                val spaceSmallXs = context.resources.getDimensionPixelSize(R.dimen.space_small_xs)
                val spaceSmallM = context.resources.getDimensionPixelSize(R.dimen.space_small_m)
                val spaceMediumS = context.resources.getDimensionPixelSize(R.dimen.space_medium_s)
                val spaceMediumM = context.resources.getDimensionPixelSize(R.dimen.space_medium_m)
                val spaceMediumMl = context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                // spacing depends on the view type of the nested list items
                when (viewType) {
                    106 -> {
                        outRect.apply {
                            top = spaceMediumMl
                            bottom = spaceSmallS
                            left = spaceMediumMl
                            right = spaceMediumMl
                        }
                    }

                    107 -> {
                        outRect.apply {
                            top = spaceSmallS
                            bottom = spaceSmallXs
                            left = spaceMediumMl
                            right = spaceMediumMl
                        }
                    }

                    // The first item gets a wide left edge, the last a wide right edge, and the
                    // others a small right gap. With three items, position 0 gets left
                    // spaceMediumMl and right spaceSmallM, position 1 gets right spaceSmallM, and
                    // position 2 gets right spaceMediumMl. A single item takes the position 0
                    // branch, so its right gap is spaceSmallM.
                    122, 126 -> {
                        if (position == 0) {
                            outRect.left = spaceMediumMl
                            outRect.right = spaceSmallM
                        } else {
                            // The last index comes from the constructor's adapter.itemList, which
                            // bind installs as this parent's adapter.
                            if (position == adapter.itemList.size - 1) {
                                outRect.right = spaceMediumMl
                            } else {
                                outRect.right = spaceSmallM
                            }
                        }
                        outRect.apply {
                            top = spaceMediumS
                            bottom = spaceMediumS
                        }
                    }

                    123 -> {
                        if (position == 0) {
                            outRect.left = spaceMediumMl
                            outRect.right = spaceSmallM
                        } else {
                            if (position == adapter.itemList.size - 1) {
                                outRect.right = spaceMediumMl
                            } else {
                                outRect.right = spaceSmallM
                            }
                        }
                        outRect.apply {
                            top = spaceSmallM
                            bottom = spaceSmallM
                        }
                    }

                    109 -> {
                        outRect.apply {
                            top = spaceMediumS
                            bottom = spaceSmallS
                            left = spaceMediumM
                            right = spaceMediumM
                        }
                    }

                    // Uses the same horizontal edge rule as above, but top and bottom are not set,
                    // so they stay at the zero RecyclerView resets them to before each call.
                    101 -> {
                        if (position == 0) {
                            outRect.left = spaceMediumMl
                            outRect.right = spaceSmallM
                        } else {
                            if (position == adapter.itemList.size - 1) {
                                outRect.right = spaceMediumMl
                            } else {
                                outRect.right = spaceSmallM
                            }
                        }
                    }

                    103 -> {
                        if (position == 0) {
                            outRect.left = spaceMediumMl
                            outRect.right = spaceSmallM
                        } else {
                            if (position == adapter.itemList.size - 1) {
                                outRect.right = spaceMediumMl
                            } else {
                                outRect.right = spaceSmallM
                            }
                        }
                        outRect.apply {
                            top = spaceMediumMl
                            bottom = spaceSmallM
                        }
                    }
                }
            }
        }

        // The empty override stops DividerItemDecoration from drawing its divider, so only the
        // offsets apply.
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {}
    }

    /**
     * Each call inflates a new row and gives its nested list a fresh, non-reversed
     * LinearLayoutManager in the constructor's orientation. viewType is ignored because every row
     * uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConcatHolder<*> {
        val view = LayoutInflater.from(context).inflate(R.layout.view_recyclerview, parent, false)
        layoutManager = LinearLayoutManager(context, orientation, false)
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = layoutManager
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        return ConcatLinearViewHolder(view)
    }

    /**
     * Delegates with the outer position, which is always 0 because getItemCount returns 1. The
     * row's type therefore equals the inner adapter's type for position 0.
     */
    override fun getItemViewType(position: Int): Int {
        return adapter.getItemViewType(position)
    }

    /**
     * Holds nested layout manager states keyed by IHasId.uniqueId. An entry is overwritten on each
     * recycle and never removed here, and it can hold null when the list has no layout manager.
     */
    private val savedState = mutableMapOf<String, Parcelable?>()

    override fun onViewRecycled(holder: BaseConcatHolder<*>) {
        super.onViewRecycled(holder)
        // For this single row the position is 0, or -1 once the holder is detached from the
        // adapter. When it is -1, or the inner list is empty, nothing is saved.
        val position = holder.bindingAdapterPosition
        if (position > -1 && adapter.itemList.isNotEmpty()) {
            // The key is the uniqueId of the inner list's item at that outer position, which is
            // the first inner item. Items must implement IHasId, or the cast throws
            // ClassCastException.
            val item = adapter.itemList[position] as IHasId
            val uniqueId = item.uniqueId
            val layoutManager = (holder as ConcatLinearViewHolder).itemView
                .findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager
            // restoreState reads this value back when the row is bound again.
            savedState[uniqueId] = layoutManager?.onSaveInstanceState()
        }
    }

    /**
     * Only ConcatLinearViewHolder rows are bound. headerText and action are read at bind time, so
     * changes to them show on the next bind.
     */
    override fun onBindViewHolder(holder: BaseConcatHolder<*>, position: Int) {
        (holder as? ConcatLinearViewHolder)?.bind(adapter, headerText, action)
    }

    /**
     * Fixed at one row whatever the inner list holds. An empty inner list still yields a row, and
     * bind hides its header.
     */
    override fun getItemCount(): Int {
        return 1
    }

    /**
     * An inner class, so bind and restoreState can read the outer flags, the shared itemDecoration
     * and savedState.
     */
    inner class ConcatLinearViewHolder(itemView: View) : BaseConcatHolder<BaseItemsAdapter>(itemView) {

        val root = itemView.findViewById<View>(R.id.recycler_view) as RecyclerView

        /**
         * Inside this method the adapter parameter shadows the outer property, so itemList checks
         * here use the passed adapter.
         */
        override fun bind(adapter: BaseItemsAdapter, title: String?, action: ((String) -> Unit)?) {
            with(root) {
                this.adapter = adapter
                // Cleared before attaching a new PagerSnapHelper, because attachToRecyclerView
                // throws IllegalStateException when the list already has a fling listener. A
                // helper from an earlier bind of this reused row would have left one behind.
                onFlingListener = null
                // Picks the top or bottom indicator view; the other one is not touched here.
                val circleIndicator = when (indicatorPositionOnTop) {
                    true -> itemView.findViewById<CircleIndicator2>(R.id.indicator_top)
                    else -> itemView.findViewById<CircleIndicator2>(R.id.indicator_bottom)
                }
                // The indicator shows only for 2 to 15 items, so with 1 or 16 items it is GONE.
                // When attachIndicator is false, visibility stays as the layout set it.
                if (attachIndicator) {
                    circleIndicator!!.visibility =
                        if (attachIndicator && adapter.itemList.size in 2..15) View.VISIBLE else View.GONE
                }
                // The header is hidden when there is no title or the inner list is empty. The
                // action button's visibility depends only on action, even though the button sits
                // inside the header.
                itemView.findViewById<View>(R.id.header)!!.visibility =
                    if (title != null && adapter.itemList.isNotEmpty()) View.VISIBLE else View.GONE
                itemView.findViewById<View>(R.id.header)!!.findViewById<Button>(R.id.btn_action)!!.visibility =
                    if (action != null) View.VISIBLE else View.GONE
                // Title text and click listener are set only when title is non-null. The listener
                // passes that title to the action given to this bind.
                if (title != null) {
                    with(itemView.findViewById<View>(R.id.header)) {
                        findViewById<TextView>(R.id.tv_title)!!.text = title
                        findViewById<Button>(R.id.btn_action)!!.setOnClickListener(
                            object : DebouncingClickListener(400L) {
                                override fun doClick(v: View) {
                                    action?.invoke(title)
                                }
                            }
                        )
                    }
                }
                // A new PagerSnapHelper is created on every bind. When the indicator is enabled,
                // it is attached to the list together with that helper.
                if (attachSnapHelper) {
                    val snapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(this)
                    if (attachIndicator) {
                        circleIndicator!!.attachToRecyclerView(this, snapHelper)
                    }
                }
                // Adds the shared decoration once per nested list. Without this check, each rebind
                // of a reused row would stack its offsets again.
                if (itemDecorationCount == 0) addItemDecoration(itemDecoration)
                // Runs after the adapter is set, so the restored state or scroll applies to the
                // current items.
                restoreState()
            }
        }

        private fun restoreState() {
            // bindingAdapterPosition is -1 when the holder is not bound to this adapter. In that
            // case, or when the inner list is empty, the previous scroll is left as it was.
            if (bindingAdapterPosition == -1 || adapter.itemList.isEmpty()) return
            val item = adapter.itemList[bindingAdapterPosition] as IHasId
            val uniqueId = item.uniqueId
            val listState = savedState[uniqueId]
            if (listState != null) {
                root.layoutManager?.onRestoreInstanceState(listState)
            } else {
                // With no saved state for this id, the list scrolls to the start, so a reused row
                // does not keep the scroll of the list it showed before.
                root.layoutManager?.scrollToPosition(0)
            }
        }
    }
}
