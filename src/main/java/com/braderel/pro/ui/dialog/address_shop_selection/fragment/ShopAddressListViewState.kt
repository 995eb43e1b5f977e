/*
 * Implements ShopAddressListView as a Moxy view state that records each call as a command and
 * forwards it to attached views. Every method builds a command and registers it with viewCommands
 * before anything else. It returns early when no view is attached. Otherwise it calls every
 * attached view and then lets afterApply settle the command under its one-execution strategy.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.fragment

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ShopAddressListView$$State` : MvpViewState<ShopAddressListView>(), ShopAddressListView {
    /**
     * Each command's tag matches its method name, and apply repeats the call with the captured
     * argument when the queue is later delivered to a view.
     */
    inner class InitCommand(val profile: Profile) :
        ViewCommand<ShopAddressListView>(
            "init",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ShopAddressListView) =
            view.init(profile)
    }

    inner class ShowAddressListCommand(val addressList: List<Address>) :
        ViewCommand<ShopAddressListView>(
            "showAddressList",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ShopAddressListView) =
            view.showAddressList(addressList)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<ShopAddressListView>(
            "showScreenState",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ShopAddressListView) =
            view.showScreenState(screenState)
    }

    override fun init(profile: Profile) {
        val command = InitCommand(profile)
        viewCommands.beforeApply(command)

        // Returning here skips afterApply, so the command stays queued and is applied when a view
        // attaches.
        if (hasNotView()) return

        views.forEach { it.init(profile) }

        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<Address>) {
        val command = ShowAddressListCommand(addressList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showAddressList(addressList) }

        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }

        viewCommands.afterApply(command)
    }
}
