/*
 * Wraps an order preparation reply, extending BaseResponse with a nullable result.
 */
package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

class PrepareOrderResponse(

	val result: PrepareOrderResult? = null
) : BaseResponse()
