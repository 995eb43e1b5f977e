/*
 * Binds one chat message row: the side it sits on, its text and its time.
 */
package com.braderel.pro.ui.dialog.chat.list

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.order.OrderChatItem
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message: the client's own messages (type "1") lean right, the others left.
 */
class ChatLayoutViewHolder(itemView: View) : BaseViewHolder<OrderChatItem>(itemView) {

    /**
     * One formatter per holder, giving 24-hour hours and minutes in the default locale and the
     * device time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Left empty, so message rows ignore clicks.
     */
    override fun bindClickListener(listener: OnItemClickListener?) { }

    /**
     * Any item that is not an OrderChatItem fails the cast with ClassCastException.
     */
    override fun bind(data: IHasId) {
        val item = data as OrderChatItem
        itemView.findViewById<LinearLayout>(R.id.ll_message)!!.gravity =
            if (item.type == "1") Gravity.END else Gravity.START
        itemView.findViewById<TextView>(R.id.tv_message)!!.text = item.text
        // The time string is read as epoch milliseconds. An unparsable value falls back to 0,
        // which shows the epoch's time in the device zone.
        itemView.findViewById<TextView>(R.id.tv_time)!!.text =
            timeFormat.format(Date(item.time.toLongOrNull() ?: 0L))
    }
}
