package com.braderel.pro.data.network.response.profile

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of create_client_card: the binding operation id and the page where the card is entered.
 */
class CreateCardResponse(
    val result: CreateCardResult? = null
) : BaseResponse()

data class CreateCardResult(
    @SerializedName("order_id")
    val orderId: String? = null,
    val url: String? = null
)
