package com.braderel.pro.data.network.response.order.chat

/**
 * A chat message of an order. time is epoch seconds; a null text is a deleted message; type is
 * the sender kind.
 */
data class MessagesItem(
    val time: String? = null,
    val text: String? = null,
    val type: String? = null
)
