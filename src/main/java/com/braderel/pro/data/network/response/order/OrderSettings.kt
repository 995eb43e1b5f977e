/*
 * Reads show_order_chat from order settings JSON as a nullable integer.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

data class OrderSettings(

	@field:SerializedName("show_order_chat")
	val showOrderChat: Int? = null
)
