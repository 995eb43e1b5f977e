/*
 * Feeds paged favourite items into a RecyclerView using the provider-catalogue product view
 * holder. FavoriteListDiffCallback diffs the pages. getItemViewType asks ViewHolderFactory for
 * each item's type, and onCreateViewHolder builds a holder for that type. onBindViewHolder then
 * attaches the shared listener and binds the item.
 */
package com.braderel.pro.ui.shop.favorite_list.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder

class FavoriteListAdapter(private val listener: ProviderCatalogProductViewHolder.ProductCatalogListener)
    : PagingDataAdapter<IHasId, ProviderCatalogProductViewHolder>(FavoriteListDiffCallback()) {

    override fun onBindViewHolder(holder: ProviderCatalogProductViewHolder, position: Int) {
        // A null item is a placeholder that is not loaded yet, so the holder is left unbound.
        getItem(position)?.let {
            holder.bindClickListener(listener)
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderCatalogProductViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Every type that getItemType can return must build a ProviderCatalogProductViewHolder, or
        // this cast throws.
        return ViewHolderFactory.createViewHolder(viewType, layoutInflater, parent, null)
                as ProviderCatalogProductViewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < itemCount) {
            // A placeholder, or a position past itemCount, gets type 0.
            val item = getItem(position) ?: return 0

            ViewHolderFactory.getItemType(item)
        } else {
            0
        }
    }
}
