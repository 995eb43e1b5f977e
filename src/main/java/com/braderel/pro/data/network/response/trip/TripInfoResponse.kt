/*
 * Single trip reply: result is a TripInfoResult, null when the key is missing.
 */
package com.braderel.pro.data.network.response.trip

import com.braderel.pro.data.network.response.base.BaseResponse

class TripInfoResponse(
    val result: TripInfoResult? = null
) : BaseResponse()
