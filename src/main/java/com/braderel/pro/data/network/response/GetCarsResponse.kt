/*
 * A cars reply in which result wraps the cars list, which is empty when the key is absent.
 */
package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse

class GetCarsResponse(
    val result: GetCarsResult? = null
) : BaseResponse()

data class GetCarsResult(
    val cars: List<CarsItem> = emptyList()
)
