/*
 * Same shape as UpdateWorkerOfferResponse, but result is an Int that stays 0 when the key is
 * absent.
 */
package com.braderel.pro.data.network.response.order.price_offering

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class UpdateWorkerOfferResponseResult : BaseResponse() {

    @SerializedName("current_time")
    var currentTime: Long? = null
        private set

    @SerializedName("result")
    var result: Int = 0
        private set
}
