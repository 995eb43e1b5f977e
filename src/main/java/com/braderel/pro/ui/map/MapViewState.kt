/*
 * Relays MapView calls from a presenter to the attached views through Moxy's command queue. Each
 * call becomes a command object that viewCommands queues in beforeApply. If no view is attached,
 * the method returns there and the command waits. Otherwise every view receives the call, and
 * afterApply drops the command. A view that attaches later receives the waiting commands through
 * their apply methods, each with the arguments captured when it was issued.
 */
package com.braderel.pro.ui.map

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `MapView$$State` : MvpViewState<MapView>(), MapView {

    inner class ShowMapCommand(val map: Int): ViewCommand<MapView>("showMap", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showMap(map)
        }
    }

    /**
     * Holds provider, list and delivery type together, so a replay delivers all three in one call.
     */
    inner class ShowProviderInfoCommand(val provider: Provider, val addressList: List<IHasId>, val deliveryType: String): ViewCommand<MapView>("showProviderInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showProviderInfo(provider, addressList, deliveryType)
        }
    }

    inner class ShowAddressCommand(val address: Address): ViewCommand<MapView>("showAddress", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showAddress(address)
        }
    }

    inner class ShowMarkerStateCommand(val isEnabled: Boolean): ViewCommand<MapView>("showMarkerState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showMarkerState(isEnabled)
        }
    }

    inner class ShowMarkerTextCommand(val text: String): ViewCommand<MapView>("showMarkerText", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showMarkerText(text)
        }
    }

    inner class OnAddressSavedCommand(val orderId: Long, val address: Address): ViewCommand<MapView>("onAddressSaved", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.onAddressSaved(orderId, address)
        }
    }

    /**
     * For example, two showMap calls made while detached queue two ShowMapCommand instances, and
     * an attaching view receives both in call order.
     */
    override fun showMap(map: Int) {
        val command = ShowMapCommand(map)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMap(map) }
        viewCommands.afterApply(command)
    }

    override fun showProviderInfo(provider: Provider, addressList: List<IHasId>, deliveryType: String) {
        val command = ShowProviderInfoCommand(provider, addressList, deliveryType)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showProviderInfo(provider, addressList, deliveryType) }
        viewCommands.afterApply(command)
    }

    override fun showAddress(address: Address) {
        val command = ShowAddressCommand(address)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showAddress(address) }
        viewCommands.afterApply(command)
    }

    /**
     * Each command keeps its own isEnabled. Calls with true and then false made while detached
     * replay in that order, so the view receives false last.
     */
    override fun showMarkerState(isEnabled: Boolean) {
        val command = ShowMarkerStateCommand(isEnabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMarkerState(isEnabled) }
        viewCommands.afterApply(command)
    }

    override fun showMarkerText(text: String) {
        val command = ShowMarkerTextCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMarkerText(text) }
        viewCommands.afterApply(command)
    }

    /**
     * A save reported while no view is attached is queued like the other commands and reaches the
     * next attached view once.
     */
    override fun onAddressSaved(orderId: Long, address: Address) {
        val command = OnAddressSavedCommand(orderId, address)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onAddressSaved(orderId, address) }
        viewCommands.afterApply(command)
    }

}
