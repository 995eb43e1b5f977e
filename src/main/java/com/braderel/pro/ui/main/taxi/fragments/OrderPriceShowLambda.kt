/*
 * Pushes a priced route to the presenter's view: first the route line, then the presenter's tariff
 * and address lists, then summary time and distance.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.network.response.order.CostResult

class OrderPriceShowLambda(
    private val presenter: MainPresenter,
    private val routeList: List<LatLng>,
    private val costResult: CostResult
) {
    fun run() {
        presenter.viewState.showRouteLine(routeList)
        presenter.viewState.showTariffList(presenter.tariffList)
        presenter.viewState.updateAddressBlock(presenter.addressList)
        // A null or unparsable summary string, such as "abc", shows as 0.0.
        presenter.viewState.showOrderSummaryData(
            costResult.summaryTime?.toDoubleOrNull() ?: 0.0,
            costResult.summaryDistance?.toDoubleOrNull() ?: 0.0
        )
    }
}
