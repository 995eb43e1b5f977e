/*
 * Holds a response whose result is a list of strings, empty by default.
 */
package com.braderel.pro.data.network.response.profile

import com.braderel.pro.data.network.response.base.BaseResponse

class CardListResponse(
    val result: List<String> = emptyList(),
) : BaseResponse()
