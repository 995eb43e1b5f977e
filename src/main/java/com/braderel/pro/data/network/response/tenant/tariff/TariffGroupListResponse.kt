/*
 * Extends BaseResponse with a nullable current_time and the list of tariff groups.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class TariffGroupListResponse : BaseResponse() {
    /**
     * Stays null when the key is missing.
     */
    @SerializedName("current_time")
    var currentTime: Long? = null
        private set

    @SerializedName("result")
    val result: List<TariffGroupListResult> = emptyList()
}
