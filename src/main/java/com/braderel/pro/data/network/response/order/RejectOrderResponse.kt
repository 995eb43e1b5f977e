package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of reject_order; reject_result 1 means the order was rejected.
 */
class RejectOrderResponse(
    val result: RejectOrderResult? = null
) : BaseResponse()

data class RejectOrderResult(
    @SerializedName("reject_result")
    val rejectResult: Int = 0
)
