package com.braderel.pro.data.model.order

import com.braderel.pro.data.model.base.IHasId

/**
 * One message of an order's chat.
 *
 * @property time send time in milliseconds, as a string
 * @property type who wrote it, as the server sends it ("1" when absent)
 */
data class OrderChatItem(
    val orderId: String,
    val time: String,
    val text: String,
    val type: String
) : IHasId {

    override val uniqueId: String
        get() = "OrderChatItem_${orderId}_${time}_$type"
}
