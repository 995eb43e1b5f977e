/*
 * Holds one entry of a client's phone list; the number may be absent.
 */
package com.braderel.pro.data.network.response.order

data class ClientPhonesItem(
	val phone: String? = null
)
