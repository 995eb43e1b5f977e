/*
 * Shows one duration per distance-matrix result on the presenter's view, using 1 where a duration
 * is null; a non-Success response makes the cast throw.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.braderel.pro.data.network.RequestGeoResult
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse

class CarDistanceShowLambda(
    private val response: RequestGeoResult<DistanceMatrixResponse>,
    private val presenter: MainPresenter
) {
    fun run() {
        presenter.viewState.showCarsDuration((response as RequestGeoResult.Success).data.results.map { it.duration ?: 1 })
    }
}
