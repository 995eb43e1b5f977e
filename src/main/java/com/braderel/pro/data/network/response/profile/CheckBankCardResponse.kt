/*
 * Response with a current_time string and an untyped result, both readable outside the class but
 * settable only within it.
 */
package com.braderel.pro.data.network.response.profile

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class CheckBankCardResponse : BaseResponse() {

    @SerializedName("current_time")
    var currentTime: String? = null
        private set

    @SerializedName("result")
    var result: Any? = null
        private set

}
