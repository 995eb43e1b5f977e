/*
 * Binds a search tag into a list row: its text and a bold or regular typeface go into one
 * TextView, and a row click hands the tag to the listener given through bindClickListener.
 */
package com.braderel.pro.ui.shop.search_items.list

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.search.SearchTag
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class SearchTagViewHolder(itemView: View): BaseViewHolder<SearchTag>(itemView) {
    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        val tag = data as SearchTag
        itemView.findViewById<TextView>(R.id.tv_tag_name)!!.text = tag.text
        // Only the exact value "STYLE_BOLD" gets the bold face; any other style, null included,
        // renders regular.
        itemView.findViewById<TextView>(R.id.tv_tag_name)!!.typeface = if (tag.style == "STYLE_BOLD") Typeface.DEFAULT_BOLD else Typeface.DEFAULT

        // only normal-style tags are clickable
        itemView.setOnClickListener {
            // The listener is read when the click happens, so one set after bind still receives
            // it.
            if (tag.style == "STYLE_NORMAL") listener?.onItemClick(tag)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
