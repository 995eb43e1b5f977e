package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of update_order_result: 1 applied, 300 still processing, anything else refused.
 */
class UpdateOrderResponseResult(
    val result: Int = 0
) : BaseResponse()
