/*
 * Chat history reply: result holds the messages, which default to an empty list, plus meta that
 * may be null.
 */
package com.braderel.pro.data.network.response.order.chat

import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.base.BaseResponse

class OrderChatListResponse(
    val result: OrderChatListResult? = null
) : BaseResponse()

data class OrderChatListResult(
    val messages: List<MessagesItem> = emptyList(),
    val meta: BaseMeta? = null
)
