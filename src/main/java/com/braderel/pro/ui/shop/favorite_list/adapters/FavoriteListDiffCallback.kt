package com.braderel.pro.ui.shop.favorite_list.adapters

import androidx.recyclerview.widget.DiffUtil
import com.braderel.pro.data.model.base.IHasId

/**
 * Favourite rows match by uniqueId and are rebound when uniqueValue() changes.
 */
class FavoriteListDiffCallback : DiffUtil.ItemCallback<IHasId>() {
    override fun areItemsTheSame(oldItem: IHasId, newItem: IHasId): Boolean =
        oldItem.uniqueId == newItem.uniqueId

    override fun areContentsTheSame(oldItem: IHasId, newItem: IHasId): Boolean =
        oldItem.uniqueValue() == newItem.uniqueValue()
}
