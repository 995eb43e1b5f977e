/*
 * List adapter that diffs IHasId items by id and content, binds them through ViewHolderFactory
 * holders sharing one view pool, and can show a trailing loading footer. itemList mirrors the
 * submitted list and is what binding reads. A Footer can be appended to it directly, outside the
 * diff.
 */
package com.braderel.pro.ui.base.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.util.toInt

class BaseItemsAdapter(listener: OnItemClickListener? = null): ListAdapter<IHasId, BaseViewHolder<*>>(BaseDiffUtilCallback()) {
    private var listener: OnItemClickListener? = null

    /**
     * Replaced only in submitList's commit callback, so until the diff is applied it still holds
     * the previous list.
     */
    var itemList: List<IHasId> = emptyList()
        private set
    var isLoading: Boolean = false

    private val viewPool = RecyclerView.RecycledViewPool()

    init {
        this.listener = listener
    }

    constructor(newItems: List<IHasId>, listener: OnItemClickListener?) : this(listener) {
        this.listener = listener
        if (newItems.isNotEmpty()) {
            setItem(newItems)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolderFactory.createViewHolder(viewType, inflater, parent, viewPool)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        holder.bindClickListener(listener)
        holder.bindViewPool(viewPool)
        // Positions past itemList bind a Footer, which covers the extra slot counted while
        // isLoading is set.
        holder.bind(itemList.getOrElse(position) { ViewHolderFactory.Footer() })
    }

    override fun getItemCount() = itemList.size + isLoading.toInt()

    override fun getItemViewType(position: Int) =
        if (itemList.isNotEmpty()) ViewHolderFactory.getItemType(itemList.getOrElse(position) { ViewHolderFactory.Footer() }) else 0

    fun setItem(newList: List<IHasId>) {
        // The footer is dropped first so it is not carried past the new list.
        delFooter()
        this.submitList(newList) { itemList = newList }
    }

    fun addLoader() {
        if (!itemList.contains(ViewHolderFactory.Footer())) {
            itemList += listOf(ViewHolderFactory.Footer())
            notifyItemInserted(itemList.size - 1)
        }
    }

    fun delFooter() {
        if (itemList.contains(ViewHolderFactory.Footer())) {
            // Assumes the footer is last, as addLoader appends it: with 5 items plus the footer,
            // the sublist keeps 5 and position 5 is reported removed.
            itemList = itemList.subList(0, itemList.size - 1)
            notifyItemRemoved(itemList.size)
        }
    }

    class BaseDiffUtilCallback : DiffUtil.ItemCallback<IHasId>() {

        override fun areItemsTheSame(oldItem: IHasId, newItem: IHasId): Boolean =
            oldItem.uniqueId == newItem.uniqueId

        override fun areContentsTheSame(oldItem: IHasId, newItem: IHasId): Boolean =
            oldItem.uniqueValue() == newItem.uniqueValue()
    }
}
