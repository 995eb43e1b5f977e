/*
 * Shows one selectable Property as a row. bind copies its name and isSelected flag into a single
 * checked text view and makes a row click report the Property to the listener stored by
 * bindClickListener.
 */
package com.braderel.pro.ui.dialog.product_filter.list

import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class PropertyViewHolder(itemView: View) :
    BaseViewHolder<Property>(itemView) {
    private var listener: OnItemClickListener? = null
    override fun bind(data: IHasId) {
        data as Property
        itemView.findViewById<AppCompatCheckedTextView>(R.id.tv_property_name)!!.text = data.name
        // The checked mark is set from the model on every bind, so a recycled row never keeps the
        // previous item's mark.
        itemView.findViewById<AppCompatCheckedTextView>(R.id.tv_property_name)!!.isChecked = data.isSelected
        itemView.setOnClickListener {
            // The listener is read when the click happens, so one set after bind is still used;
            // with no listener the click does nothing.
            listener?.onItemClick(data)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
