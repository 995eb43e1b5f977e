/*
 * Supplies the row that shows paging load progress or an error. It inflates R.layout.load_state
 * for each holder and gives every holder the retry callback passed to this adapter.
 */
package com.braderel.pro.ui.shop.favorite_list.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import com.braderel.pro.R

class FavoriteListLoadStateAdapter(private val retry: () -> Unit)
    : LoadStateAdapter<LoadStateViewHolder>() {
    override fun onBindViewHolder(holder: LoadStateViewHolder, loadState: LoadState) {
        holder.bind(loadState)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        loadState: LoadState
    ): LoadStateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.load_state, parent, false)
        return LoadStateViewHolder(view, retry)
    }
}
