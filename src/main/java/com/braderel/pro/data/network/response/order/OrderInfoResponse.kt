/*
 * Order reply that nests the order one level down, at result.order_info. Either level may be null,
 * so callers check both.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class OrderInfoResponse(
    val result: OrderInfoResult? = null
) : BaseResponse()

data class OrderInfoResult(
    @SerializedName("order_info")
    val orderInfo: OrderInfo? = null
)
