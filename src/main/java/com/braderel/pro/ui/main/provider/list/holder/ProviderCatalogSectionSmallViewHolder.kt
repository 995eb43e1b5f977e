/*
 * Fills a checkable text row from a Section, taking its text colour and checked state from
 * isChecked, and forwards clicks to the listener. The listener is read at click time, so it can be
 * set after bind.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.CheckedTextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getColorFromAttr

class ProviderCatalogSectionSmallViewHolder(itemView: View) : BaseViewHolder<Section>(itemView) {
    override fun bind(data: IHasId) {
        data as Section
        val selectedColor = itemView.context.getColorFromAttr(R.attr.accent_text)
        val defaultColor = itemView.context.getColorFromAttr(R.attr.content_stroke)
        // A checked section uses accent_text; every other section uses content_stroke. Both
        // colours are resolved from theme attributes on each bind.
        val color = if (data.isChecked) selectedColor else defaultColor
        itemView.findViewById<CheckedTextView>(R.id.tv_category_name)!!.setTextColor(color)
        itemView.findViewById<CheckedTextView>(R.id.tv_category_name)!!.text = data.name
        itemView.findViewById<CheckedTextView>(R.id.tv_category_name)!!.isChecked = data.isChecked

        // Each bind sets a new listener object, so a recycled row reports only the section it
        // currently shows.
        itemView.setOnClickListener(object: DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(data)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // Any OnItemClickListener is accepted without a cast.
        this.listener = listener
    }

    var listener: OnItemClickListener? = null
}
