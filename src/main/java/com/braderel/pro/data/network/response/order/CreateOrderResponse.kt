/*
 * Wraps an order-creation result in the shared base response.
 */
package com.braderel.pro.data.network.response.order

import com.braderel.pro.data.network.response.base.BaseResponse

data class CreateOrderResponse(

	val result: CreateOrderResult

) : BaseResponse()
