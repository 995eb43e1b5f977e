/*
 * Wraps an order list reply, extending BaseResponse with a nullable result.
 */
package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

class OrderListResponse(

	val result: OrderListResult? = null
) : BaseResponse()
