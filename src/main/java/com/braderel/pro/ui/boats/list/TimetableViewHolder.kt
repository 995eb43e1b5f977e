/*
 * Binds a TimetableItem to a checkable text row: the interval is the text, isSelected sets the
 * check mark and isEnabled sets the enabled state. The click listener is stored by
 * bindClickListener and read only at tap time, so the two calls may come in either order.
 */
package com.braderel.pro.ui.boats.list

import android.view.View
import android.widget.CheckedTextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

/**
 * One time slot of a boat's timetable; only enabled slots can be tapped.
 */
class TimetableViewHolder(itemView: View) : BaseViewHolder<TimetableItem>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        data as TimetableItem
        itemView.findViewById<CheckedTextView>(R.id.tv_interval)!!.apply {
            text = data.interval
            isChecked = data.isSelected
            isEnabled = data.isEnabled
            setOnClickListener { if (data.isEnabled) listener?.onItemClick(data) }
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
