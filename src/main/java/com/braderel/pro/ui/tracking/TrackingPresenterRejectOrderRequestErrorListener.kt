/*
 * Retry hook for a failed order rejection: onRepeat resends rejectOrderRequest with the captured
 * statusId and comment, and toSettings keeps the inherited behavior.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.network.RequestStatusListener

class TrackingPresenterRejectOrderRequestErrorListener(
    private val presenter: TrackingPresenter,
    private val statusId: String,
    private val comment: String
) : RequestStatusListener {

    override fun toSettings() {
        super.toSettings()
    }

    override fun onRepeat() {
        presenter.rejectOrderRequest(statusId, comment)
    }
}
