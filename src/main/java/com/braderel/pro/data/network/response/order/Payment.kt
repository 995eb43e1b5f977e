/*
 * Holds the payment type and payment_id strings, both defaulting to null.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

class Payment(

	val type: String? = null,

	@field:SerializedName("payment_id")
	val paymentId: String? = null
)
