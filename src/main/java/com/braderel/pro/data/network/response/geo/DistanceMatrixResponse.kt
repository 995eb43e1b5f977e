/*
 * Carries distance-matrix rows, empty by default, on the shared geo base response.
 */
package com.braderel.pro.data.network.response.geo

import com.braderel.pro.data.network.response.base.BaseGeoResponse

class DistanceMatrixResponse(
    var results: List<DurationResultItem> = emptyList()
) : BaseGeoResponse()
