/*
 * Shows one ProductProperty as a row in a RecyclerView list. bind writes its name into
 * tv_filter_tag, and bindClickListener stores the adapter's listener.
 */
package com.braderel.pro.ui.dialog.product_filter.list

import android.view.View
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class ProductPropertyViewHolder(itemView: View) :
    BaseViewHolder<ProductProperty>(itemView) {
    private var listener: OnItemClickListener? = null
    override fun bind(data: IHasId) {
        // A ClassCastException is thrown here if the adapter binds an item that is not a
        // ProductProperty.
        data as ProductProperty
        itemView.findViewById<TextView>(R.id.tv_filter_tag)!!.text = data.name
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
