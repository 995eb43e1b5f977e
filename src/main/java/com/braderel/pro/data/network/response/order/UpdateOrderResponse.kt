package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of update_order; result is the id to ask update_order_result about.
 */
class UpdateOrderResponse(
    val result: String? = null
) : BaseResponse()
