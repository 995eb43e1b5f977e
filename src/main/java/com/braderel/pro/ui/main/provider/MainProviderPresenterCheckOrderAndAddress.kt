/*
 * Holds an order and a tracking type, and when invoked asks the presenter's view state to start
 * tracking that order by its id, number and status.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.Order
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterCheckOrderAndAddress(
    private val presenter: MainProviderPresenter,
    private val activeOrder: Order,
    private val type: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) =
        presenter.viewState.startTracking(
            activeOrder.orderId,
            activeOrder.orderNumber,
            type,
            activeOrder.status
        )
}
