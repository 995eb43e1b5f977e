/*
 * Review dialog view; only its latest screen state is kept for replay.
 */
package com.braderel.pro.ui.dialog.review

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface ReviewView : MvpView {
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}
