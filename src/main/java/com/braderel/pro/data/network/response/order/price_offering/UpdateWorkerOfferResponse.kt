/*
 * Parses the reply to a worker offer update, adding server time and a string result to the
 * BaseResponse fields.
 */
package com.braderel.pro.data.network.response.order.price_offering

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class UpdateWorkerOfferResponse : BaseResponse() {

    @SerializedName("current_time")
    var currentTime: Long? = null
        private set

    @SerializedName("result")
    var result: String? = null
        private set

}
