/*
 * Binds a CategoryTitle header row. It sets the title text and forwards taps on the whole row to
 * the listener set in bindClickListener. The listener is read at click time, so it may be assigned
 * before or after bind.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class ProductSectionTitleViewHolder(
    itemView: View
) : BaseViewHolder<CategoryTitle>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        data as CategoryTitle

        itemView.findViewById<TextView>(R.id.title)!!.text = data.text
        itemView.setOnClickListener {
            listener?.onItemClick(data)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
