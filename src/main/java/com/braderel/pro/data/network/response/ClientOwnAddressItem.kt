package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.geo.ReverseAddress

/**
 * A saved address of the client; type is "home", "work" or "other".
 */
data class ClientOwnAddressItem(
    val id: Long = 0,
    val type: String = "",
    val address: ReverseAddress = ReverseAddress()
)
