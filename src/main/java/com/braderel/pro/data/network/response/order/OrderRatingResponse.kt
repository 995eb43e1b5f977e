/*
 * Wraps a rating reply, extending BaseResponse with a nullable result.
 */
package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

class OrderRatingResponse(

	val result: OrderRatingResult? = null
) : BaseResponse()
