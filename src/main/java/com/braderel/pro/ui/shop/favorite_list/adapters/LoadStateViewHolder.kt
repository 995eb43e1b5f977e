/*
 * Renders one paging load state in the load_state layout. It shows a spinner while loading, and
 * otherwise a message and a try-again button whose click calls the retry callback.
 */
package com.braderel.pro.ui.shop.favorite_list.adapters

import android.view.View
import androidx.core.view.isGone
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import kotlinx.android.synthetic.main.load_state.view.*

class LoadStateViewHolder(itemView: View,
                          private val retry: () -> Unit)
    : RecyclerView.ViewHolder(itemView) {

    fun bind(loadState: LoadState) = with(itemView) {
        // Loading shows only the progress bar. Any other state shows the message and the button
        // instead.
        val isRegularState = loadState is LoadState.Loading
        itemView.message_tv_load_state.isGone = isRegularState
        itemView.progress_bar_load_state.isGone = !isRegularState
        itemView.try_again_btn_load_state.isGone = isRegularState
        // The text is set only for errors, from the string resource id that ErrorUtils chooses for
        // the throwable.
        if (loadState is LoadState.Error) {
            itemView.message_tv_load_state.text = context.getString(
                    ErrorUtils.getErrorDescription(loadState.error))
        }
        // A new listener built with 400L replaces the previous one on every bind.
        itemView.try_again_btn_load_state.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                retry()
            }
        })
    }
}
