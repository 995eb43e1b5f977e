/*
 * Reports an order info failure: anything other than a ResponseError shows the internal error
 * screen state, and every throwable's stack trace is printed.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.R
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.state.ScreenState

fun TrackingPresenter.showRequestOrderInfoError(throwable: Throwable) {
    if (throwable !is ResponseError) {
        viewState.showScreenState(ScreenState.Error(context.getString(R.string.error_internal)))
    }
    throwable.printStackTrace()
}
