/*
 * Reply to rejecting a trip: the BaseResponse fields, the server's "current_time" value and a
 * RejectTripResult, each null when absent.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class RejectTripResponse : BaseResponse() {
    @SerializedName("current_time")
    var currentTime: Int? = null
        private set

    @SerializedName("result")
    var result: RejectTripResult? = null
        private set
}
