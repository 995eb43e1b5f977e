/*
 * Contract the presenter uses to update the own-addresses screen; both commands run once and are
 * never replayed.
 */
package com.braderel.pro.ui.own_addresses

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OwnAddressView : MvpView {

    @OneExecution
    fun showAddressList()

    @OneExecution
    fun showScreenState(screenState : ScreenState)


}
