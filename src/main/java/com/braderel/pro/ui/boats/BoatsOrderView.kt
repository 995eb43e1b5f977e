/*
 * The commands BoatsOrderPresenter sends to its screen. The boat and screen-state commands keep
 * only their latest call for views that attach later, and startTracking is delivered once.
 */
package com.braderel.pro.ui.boats

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface BoatsOrderView : MvpView {
    @AddToEndSingle
    fun showBoat(boat: Boat)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)

    /**
     * It runs once, so a recreated screen does not open tracking a second time.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String)
}
