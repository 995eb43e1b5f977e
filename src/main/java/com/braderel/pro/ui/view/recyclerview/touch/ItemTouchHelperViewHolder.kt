package com.braderel.pro.ui.view.recyclerview.touch

/**
 * Allows myViews that support swiping to update their state given changes in touch
 * interaction, e.g. selection and clearing.
 */
interface ItemTouchHelperViewHolder {
    /**
     * Called when the [androidx.recyclerview.widget.ItemTouchHelper] first registers an
     * item as being moved or swiped. Implementations fields should update the
     * item view to indicate
     * it's active interaction
     */
    fun onItemSelected()

    /**
     * Called when the [androidx.recyclerview.widget.ItemTouchHelper] has completed the
     * move or swipe, and the
     * active item state should be cleared.
     */
    fun onItemClear()
}
