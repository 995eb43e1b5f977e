/*
 * Wraps the add-client-to-trip reply: the BaseResponse fields plus the "result" object, which is
 * read-only outside the class.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class AddClientToTripResponse : BaseResponse() {
    @SerializedName("result")
    var result: AddClientToTripResult? = null
        private set
}
