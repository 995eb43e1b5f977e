/*
 * Wraps a list of items as one IHasId so it can appear as a single row of an outer list, with an
 * orientation code that InnerRecyclerViewHolder reads.
 */
package com.braderel.pro.ui.base.recyclerview

import com.braderel.pro.data.model.base.IHasId

class RecyclerViewInnerItemList(
    val itemList: List<IHasId>,
    private val creationDate: Long,
    val orientation: Int = 1
) : IHasId {

    /**
     * Both identity values come from the item count, so two lists of equal size match by id and by
     * value.
     */
    override fun uniqueValue() = itemList.size

    override val uniqueId get() = itemList.size.toString()

    override fun toString() =
        "RecyclerViewInnerItemList(itemList=$itemList, creationDate=$creationDate, orientation=$orientation)"

    companion object {
        const val linearHorizontal = 1
        const val linearVertical = 2

        const val gridHorizontal = 3
        const val gridVertical = 4
    }
}
