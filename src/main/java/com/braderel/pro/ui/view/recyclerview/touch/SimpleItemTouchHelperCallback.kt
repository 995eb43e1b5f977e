/*
 * Runs drag-to-reorder and swipe-to-dismiss for a RecyclerView. It passes accepted moves and
 * dismissals to an ItemTouchHelperAdapter, and it tells holders implementing
 * ItemTouchHelperViewHolder when they are selected. A move is accepted only between items of the
 * same view type that the adapter allows. The item at adapter position 0 is never dismissed and
 * never marked selected.
 */
package com.braderel.pro.ui.view.recyclerview.touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {
    /**
     * Set by an accepted onMove and cleared once the gesture goes idle, so one drag yields a
     * single onItemDropped however many positions it crossed.
     */
    private var itemListWasChanged = false

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Items of different view types never swap, whatever the adapter would allow.
        if (source.itemViewType != target.itemViewType || !adapter.isAllowChangeBetweenPositions(source.itemViewType, source.bindingAdapterPosition, target.bindingAdapterPosition)) {
            /* don't change position */
            return false
        }
        itemListWasChanged = true
        adapter.onItemMove(source.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Position 0 is rebound through notifyItemChanged instead of being dismissed, so its
        // swiped view returns into place.
        if (viewHolder.bindingAdapterPosition != 0) adapter.onItemDismiss(viewHolder.bindingAdapterPosition)
        else viewHolder.bindingAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
        // Called after every swipe, whether the item was dismissed or restored.
        adapter.onItemDropped()
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Every dragged or swiped holder must implement ItemTouchHelperViewHolder, or this
            // cast throws.
            val holder = viewHolder as ItemTouchHelperViewHolder?
            val isFirstItem = viewHolder != null && viewHolder.bindingAdapterPosition == 0
            if (!isFirstItem && holder != null) {
                holder.onItemSelected()
            }
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && itemListWasChanged) {
            itemListWasChanged = false
            adapter.onItemDropped()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        /* type cast is possible because of control in onSelectedChanged */
        (viewHolder as ItemTouchHelperViewHolder).onItemClear()
    }
}
