/*
 * Single-boat reply: result is null when the key is missing.
 */
package com.braderel.pro.data.network.response.boats

import com.braderel.pro.data.network.response.base.BaseResponse

class GetBoatResponse(
    val result: BoatResult? = null
) : BaseResponse()
