/*
 * A response that carries a single boolean result on top of the base response.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse

data class SetProductFavoriteResponse(
    val result: Boolean,
) : BaseResponse()
