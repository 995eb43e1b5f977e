/*
 * Shows one PropertyType as a row in a RecyclerView list. bind casts the item and writes its name
 * into tv_title, and bindClickListener keeps the adapter's listener in a field.
 */
package com.braderel.pro.ui.dialog.product_filter.list

import android.view.View
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class ProductPropertyTypeViewHolder(itemView: View) :
    BaseViewHolder<PropertyType>(itemView) {
    private var listener: OnItemClickListener? = null
    override fun bind(data: IHasId) {
        // The cast throws ClassCastException for any other IHasId type, so this holder may only be
        // given PropertyType items.
        data as PropertyType
        itemView.findViewById<TextView>(R.id.tv_title)!!.text = data.name
        itemView.setOnClickListener {
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
