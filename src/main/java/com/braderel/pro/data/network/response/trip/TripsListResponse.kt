/*
 * Trip list reply: a missing result key leaves an empty list.
 */
package com.braderel.pro.data.network.response.trip

import com.braderel.pro.data.network.response.base.BaseResponse

class TripsListResponse(
    val result: List<TripInfoItem> = emptyList()
) : BaseResponse()
