/*
 * Holds the ReverseItem results of a geo reply, defaulting to an empty list.
 */
package com.braderel.pro.data.network.response.geo

import com.braderel.pro.data.network.response.base.BaseGeoResponse

class ReverseResponse(
    var results: List<ReverseItem> = emptyList()
) : BaseGeoResponse()
