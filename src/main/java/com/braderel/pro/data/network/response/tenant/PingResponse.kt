package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of ping; result.time is the server time in epoch seconds.
 */
class PingResponse(
    val result: PingResult? = null
) : BaseResponse()

data class PingResult(
    val time: Long? = null
)
