/*
 * Shop response holding an optional GetProductOffersResult.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse

data class GetProductOffersResponse(
    val result: GetProductOffersResult? = null,
) : BaseResponse()
