/*
 * Wraps the accessible-cars list and a server time around the shared base response fields.
 */
package com.braderel.pro.data.network.response.cars

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class AccessibleCarsResponse : BaseResponse() {
    @SerializedName("current_time")
    var currentTime: Long? = null
        /**
         * Kotlin code outside the class can read this value but never assign it.
         */
        private set
    @SerializedName("result")
    val result: List<AccessibleCars> = emptyList()
}
