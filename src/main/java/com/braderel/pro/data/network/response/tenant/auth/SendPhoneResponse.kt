package com.braderel.pro.data.network.response.tenant.auth

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of send_password; wait_seconds is the time before another SMS may be asked for.
 */
class SendPhoneResponse(
    val result: SendPhoneResult? = null
) : BaseResponse()

data class SendPhoneResult(
    @SerializedName("wait_seconds")
    val waitSeconds: Int? = null
)
