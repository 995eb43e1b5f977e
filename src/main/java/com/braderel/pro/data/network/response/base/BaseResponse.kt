package com.braderel.pro.data.network.response.base

import com.google.gson.annotations.SerializedName

/**
 * The reply envelope. code 0 means success; otherwise info names the error. Each subclass
 * declares its own typed result.
 */
open class BaseResponse {
    @SerializedName("code")
    val code: Int = 0

    @SerializedName("info")
    val info: String = ""
}
