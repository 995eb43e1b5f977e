/*
 * Base DiffUtil callback that compares two snapshots of items that have ids. setItems must fill
 * both internal lists before DiffUtil reads the sizes and positions, and subclasses supply only
 * the item and content comparisons.
 */
package com.braderel.pro.ui.view

import androidx.recyclerview.widget.DiffUtil
import com.braderel.pro.data.model.base.IHasId

abstract class DiffCallback<BM : IHasId> : DiffUtil.Callback() {

    private var mOldItems: MutableList<BM> = mutableListOf()
    private var mNewItems: MutableList<BM> = mutableListOf()

    override fun getOldListSize(): Int {
        return mOldItems.size
    }

    override fun getNewListSize(): Int {
        return mNewItems.size
    }

    internal fun setItems(oldItems: List<BM>, newItems: List<BM>) {
        mOldItems.clear()
        // The elements are copied into owned lists, so later changes to the caller's lists do not
        // alter a diff that is in progress.
        mOldItems.addAll(oldItems)
        mNewItems.clear()
        mNewItems.addAll(newItems)
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areItemsTheSame(mOldItems[oldItemPosition], mNewItems[newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areContentsTheSame(mOldItems[oldItemPosition], mNewItems[newItemPosition])
    }

    abstract fun areItemsTheSame(oldItem: BM, newItem: BM): Boolean

    abstract fun areContentsTheSame(oldItem: BM, newItem: BM): Boolean
}
