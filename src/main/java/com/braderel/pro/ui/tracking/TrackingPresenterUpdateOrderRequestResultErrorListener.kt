/*
 * Retry hook for a failed update result check: onRepeat calls updateOrderRequestResult again with
 * the captured requestId, and toSettings keeps the inherited behavior.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.network.RequestStatusListener

class TrackingPresenterUpdateOrderRequestResultErrorListener(
    private val presenter: TrackingPresenter,
    private val requestId: String
) : RequestStatusListener {

    override fun toSettings() {
        super.toSettings()
    }

    override fun onRepeat() {
        presenter.updateOrderRequestResult(requestId)
    }
}
