/*
 * Boat list reply: a missing result key leaves an empty list.
 */
package com.braderel.pro.data.network.response.boats

import com.braderel.pro.data.network.response.base.BaseResponse

class BoatsForOrderResponse(
    val result: List<BoatForOrder> = emptyList()
) : BaseResponse()
