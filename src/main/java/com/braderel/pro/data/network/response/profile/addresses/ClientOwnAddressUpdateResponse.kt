/*
 * Response whose result is a list of untyped elements, empty by default.
 */
package com.braderel.pro.data.network.response.profile.addresses

import com.braderel.pro.data.network.response.base.BaseResponse

class ClientOwnAddressUpdateResponse(
    val result: List<Any> = emptyList(),
) : BaseResponse()
