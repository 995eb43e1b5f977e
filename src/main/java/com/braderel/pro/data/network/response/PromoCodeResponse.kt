/*
 * Adds a list of promo code results to the fields of BaseResponse.
 */
package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse

class PromoCodeResponse(
    val result: List<PromoCodeResult>
) : BaseResponse()
