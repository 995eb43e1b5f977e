package com.braderel.pro.data.network.response.order.chat

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of send_order_message; only the envelope is checked.
 */
class SendOrderChatMessageResponse : BaseResponse()
