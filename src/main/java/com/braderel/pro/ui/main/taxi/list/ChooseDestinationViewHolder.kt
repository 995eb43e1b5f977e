/*
 * Row that holds no data and only reports clicks. bind attaches a click handler that passes the
 * bound ChooseDestinationButton to the listener stored by bindClickListener. The listener is read
 * when the click happens.
 */
package com.braderel.pro.ui.main.taxi.list

import android.view.View
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener

class ChooseDestinationViewHolder(itemView: View) : BaseViewHolder<ChooseDestinationButton>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        val adapterItemData = data as ChooseDestinationButton
        itemView.apply {
            // The handler is rebuilt on each bind, so clicks report the item from the latest bind.
            setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(adapterItemData)
                }
            })
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
