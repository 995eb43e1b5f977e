/*
 * Turns an order's chat messages into OrderChatItem records tagged with orderId, which must be
 * assigned before mapping or the lateinit access throws.
 */
package com.braderel.pro.data.storage.mappers.order

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.order.OrderChatItem
import com.braderel.pro.data.network.response.order.chat.MessagesItem
import com.braderel.pro.data.storage.EntityMapper

class OrderChatListMapper(val context: Context): EntityMapper<MessagesItem, OrderChatItem> {

    lateinit var orderId: String // orderId необходим, чтобы запись привязывалась к нужному заказу

    override fun responseToCached(item: MessagesItem): OrderChatItem {
        // Time in seconds becomes milliseconds kept as text: 12 gives "12000" and null gives "0".
        // A missing text becomes the deleted-message string and a missing type becomes "1".
        return OrderChatItem(
            orderId = orderId,
            time = ((item.time?.toLong() ?: 0L) * 1000).toString(),
            text = item.text ?: context.getString(R.string.dialog_order_chat_message_deleted),
            type = item.type ?: "1"
        )
    }
}
