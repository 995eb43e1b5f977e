/*
 * Presenter-to-screen callbacks, each @OneExecution, so Moxy runs it once and doesn't replay it.
 */
package com.braderel.pro.ui.own_addresses.address_edit

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface AddressEditView : MvpView {
    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun onAddressUpdated()
}
