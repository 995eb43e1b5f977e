package com.braderel.pro.ui.view.recyclerview.touch

/**
 * Interface to listen for a move or dismissal event from a
 * [androidx.recyclerview.widget.ItemTouchHelper.Callback].
 */
interface ItemTouchHelperAdapter {
    /**
     * Called when an item moves.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int)

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param position The position of the item dismissed.
     */
    fun onItemDismiss(position: Int)

    /**
     * Called when an item drop.
     */
    fun onItemDropped()

    /**
     * Is item allowed be changed to new position
     *
     * @param viewType viewType
     * @param start    from what position
     * @param end      to what position
     * @return - true if view is allowed. False if not
     */
    fun isAllowChangeBetweenPositions(viewType: Int, start: Int, end: Int): Boolean
}
