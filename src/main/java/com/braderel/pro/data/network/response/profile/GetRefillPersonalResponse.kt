/*
 * Data class response wrapping an optional GetRefillPersonalResult.
 */
package com.braderel.pro.data.network.response.profile

import com.braderel.pro.data.network.response.base.BaseResponse

data class GetRefillPersonalResponse(
    val result: GetRefillPersonalResult? = null,
) : BaseResponse()
