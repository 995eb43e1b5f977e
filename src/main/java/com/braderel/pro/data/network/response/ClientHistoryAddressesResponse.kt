package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.geo.ReverseAddress

/**
 * Addresses of the client's past orders. An entry may come without an address.
 */
class ClientHistoryAddressesResponse(
    val result: List<ClientHistoryAddressItem> = emptyList()
) : BaseResponse()

data class ClientHistoryAddressItem(
    val address: ReverseAddress? = null
)
