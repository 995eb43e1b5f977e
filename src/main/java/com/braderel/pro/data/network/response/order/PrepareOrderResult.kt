package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * Reply of create_order with type_request 2: the price of the order.
 */
data class PrepareOrderResult(
    @SerializedName("cost_result")
    val costResult: CostResult? = null
)
