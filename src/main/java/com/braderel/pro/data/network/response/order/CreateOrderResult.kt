/*
 * Carries the reply to order creation: identifiers plus prepayment and payment-link details.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * Absent keys fall back to an empty type and order id 0.
 */
data class CreateOrderResult(
	val type: String = "",
	@SerializedName("order_id")
	val orderId: Int = 0,
	@SerializedName("order_number")
	val orderNumber: String? = null,
	@SerializedName("waiting_for_prepayment")
	val waitingForPrepayment: Int? = 0,
	@SerializedName("payment_type")
	val paymentType: String? = null,
	@SerializedName("payment_link")
	val paymentLink: String? = null
)
