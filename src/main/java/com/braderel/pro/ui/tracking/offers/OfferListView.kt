/*
 * Contract that the offer-list presenter drives. Every method carries @OneExecution, so the
 * generated state class delivers each call once instead of keeping it for reattached views.
 */
package com.braderel.pro.ui.tracking.offers

import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OfferListView: MvpView {
    @OneExecution fun startTracking(orderId: String)
    @OneExecution fun enableResponseChecking(enable: Boolean)
    @OneExecution fun onStartResultChecking(processing: Boolean, requestId: String)
    @OneExecution fun showOfferList(list: List<WorkerOffer>)
    @OneExecution fun showScreenState(screenState: ScreenState)
}
