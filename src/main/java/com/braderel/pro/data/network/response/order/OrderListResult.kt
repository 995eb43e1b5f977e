/*
 * Holds the orders array of a list reply, empty by default.
 */
package com.braderel.pro.data.network.response.order

data class OrderListResult(

	val orders: List<OrderListItem> = emptyList()
)
