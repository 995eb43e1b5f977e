/*
 * Moxy view state that sits between a presenter and any attached FakeTrackingTaxiView instances.
 * Each interface method wraps its arguments in a command and hands it to viewCommands.beforeApply.
 * It then forwards the call to every attached view and calls afterApply. Every command uses
 * OneExecutionStateStrategy, which queues a command in beforeApply and drops it in afterApply. A
 * call made while no view is attached therefore stays queued, is replayed once to the next view
 * that attaches, and is then discarded.
 */
package com.braderel.pro.ui.tracking.offers.fake_tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Named after Moxy's view state convention, which is resolved by class name.
class `FakeTrackingTaxiView$$State` : MvpViewState<FakeTrackingTaxiView>(), FakeTrackingTaxiView {
    override fun showOrder(order: Order) {
        val command = ShowOrderCommand(order)
        // The command is recorded before the view check, so a call made with no view attached is
        // still kept for later delivery.
        viewCommands.beforeApply(command)

        // Returning here skips afterApply, which leaves the command queued until a view attaches.
        if (hasNotView()) return

        views.forEach { view ->
            view.showOrder(order)
        }

        // Runs only after every attached view got the call, letting the one-execution strategy
        // remove the command so it is not replayed.
        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<Address>, withRipple: Boolean) {
        val command = ShowAddressListCommand(addressList, withRipple)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showAddressList(addressList, withRipple)
        }

        viewCommands.afterApply(command)
    }

    override fun showOfferedPrice(offeredPrice: String?) {
        val command = ShowOfferedPriceCommand(offeredPrice)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showOfferedPrice(offeredPrice)
        }

        viewCommands.afterApply(command)
    }

    override fun showRejectButton(show: Boolean) {
        val command = ShowRejectButtonCommand(show)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showRejectButton(show)
        }

        viewCommands.afterApply(command)
    }

    override fun showChangeButtonState(enabled: Boolean) {
        val command = ShowChangeButtonStateCommand(enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showChangeButtonState(enabled)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The map argument is passed through unchanged; this class does not interpret it.
     */
    override fun showMap(map: Int, order: Order) {
        val command = ShowMapCommand(map, order)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showMap(map, order)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Moxy calls apply when it replays a queued command to a newly attached view; the string names
     * the command, and the fields hold the arguments of the original call.
     */
    inner class ShowOrderCommand(val order: Order): ViewCommand<FakeTrackingTaxiView>("showOrder", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showOrder(order)
        }
    }

    inner class ShowAddressListCommand(val addressList: List<Address>, val withRipple: Boolean): ViewCommand<FakeTrackingTaxiView>("showAddressList", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showAddressList(addressList, withRipple)
        }
    }

    inner class ShowOfferedPriceCommand(val offeredPrice: String?): ViewCommand<FakeTrackingTaxiView>("showOfferedPrice", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showOfferedPrice(offeredPrice)
        }
    }

    inner class ShowRejectButtonCommand(val show: Boolean): ViewCommand<FakeTrackingTaxiView>("showRejectButton", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showRejectButton(show)
        }
    }

    inner class ShowChangeButtonStateCommand(val enabled: Boolean): ViewCommand<FakeTrackingTaxiView>("showChangeButtonState", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showChangeButtonState(enabled)
        }
    }

    inner class ShowMapCommand(val map: Int, val order: Order): ViewCommand<FakeTrackingTaxiView>("showMap", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FakeTrackingTaxiView) {
            mvpView.showMap(map, order)
        }
    }
}
