/*
 * Carries the integer read from the reply's response_result key.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

data class OrderRatingResult(

	@field:SerializedName("response_result")
	val responseResult: Int? = null
)
