/*
 * The reply listing the client's saved addresses; result is empty when absent.
 */
package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse

class ClientOwnAddressResponse(
    val result: List<ClientOwnAddressItem> = emptyList()
) : BaseResponse()
