/*
 * Implements TrackingView as a Moxy view state, so the presenter talks to this object instead of
 * the screen. Each method wraps its arguments in a command, hands it to the shared viewCommands
 * queue, forwards the call to every attached view, and then reports the command as applied. Every
 * command uses OneExecutionStateStrategy. A call made while no view is attached stays queued and
 * is delivered when a view attaches. A call that reaches the views is released afterwards and is
 * not replayed on a later reattach.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.state.ScreenState
import kotlin.Pair
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy's naming convention for the view state of TrackingView.
class `TrackingView$$State` : MvpViewState<TrackingView>(), TrackingView {

    /**
     * Every method below follows the same order. beforeApply runs first so the command is queued
     * even with no view attached, and the early return skips afterApply, which keeps it queued.
     */
    override fun initUpdateOrderChecking(processing: Boolean, requestId: String?) {
        val command = InitUpdateOrderCheckingCommand(processing, requestId)
        // Queue the command under its strategy before any delivery. With zero views attached, the
        // command waits here and is applied when a view attaches.
        viewCommands.beforeApply(command)
        // Returning here, before afterApply, is what keeps an undelivered command in the queue.
        if (hasNotView()) {
            return
        }

        // Several views can be attached at once, and each receives the same arguments.
        for (view in views) {
            view.initUpdateOrderChecking(processing, requestId)
        }

        // Lets the one-execution strategy release the command now that the views have it, so a
        // later reattach does not show it again.
        viewCommands.afterApply(command)
    }

    override fun initOrderInfoChecking(processing: Boolean) {
        val command = InitOrderInfoCheckingCommand(processing)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.initOrderInfoChecking(processing)
        }

        viewCommands.afterApply(command)
    }

    override fun enableBindCheckingProcess(enabled: Boolean) {
        val command = EnableBindCheckingProcessCommand(enabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.enableBindCheckingProcess(enabled)
        }

        viewCommands.afterApply(command)
    }

    override fun showOfferList() {
        val command = ShowOfferListCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOfferList()
        }

        viewCommands.afterApply(command)
    }

    override fun showTripIsRejected() {
        val command = ShowTripIsRejectedCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTripIsRejected()
        }

        viewCommands.afterApply(command)
    }

    /**
     * A snackbar requested while detached is shown once on attach, not again on every later
     * reattach.
     */
    override fun showSnackbar(text: String) {
        val command = ShowSnackbarCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showSnackbar(text)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The listener is held inside the command, so while it waits for a view, the presenter and the
     * request arguments it captured stay referenced.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        val command = ShowNetworkErrorDialogCommand(listener)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNetworkErrorDialog(listener)
        }

        viewCommands.afterApply(command)
    }

    override fun showOrderInfo(orderInfo: OrderInfo) {
        val command = ShowOrderInfoCommand(orderInfo)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOrderInfo(orderInfo)
        }

        viewCommands.afterApply(command)
    }

    override fun showTripInfo(result: TripInfoResult) {
        val command = ShowTripInfoCommand(result)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTripInfo(result)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Screen state also runs once here. A reattached view does not get the last state again unless
     * that state was never delivered.
     */
    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The pair is passed through unchanged; this class does not look inside it.
     */
    override fun startCall(typeWithPhone: Pair<String, String>) {
        val command = StartCallCommand(typeWithPhone)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.startCall(typeWithPhone)
        }

        viewCommands.afterApply(command)
    }

    inner class InitUpdateOrderCheckingCommand(
        val processing: Boolean,
        val requestId: String?
    ) : ViewCommand<TrackingView>("initUpdateOrderChecking", OneExecutionStateStrategy::class.java) {
        /**
         * apply is what the queue calls when it delivers a held command to a newly attached view.
         */
        override fun apply(mvpView: TrackingView) {
            mvpView.initUpdateOrderChecking(processing, requestId)
        }
    }

    inner class InitOrderInfoCheckingCommand(
        val processing: Boolean
    ) : ViewCommand<TrackingView>("initOrderInfoChecking", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.initOrderInfoChecking(processing)
        }
    }

    inner class EnableBindCheckingProcessCommand(
        val enabled: Boolean
    ) : ViewCommand<TrackingView>("enableBindCheckingProcess", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.enableBindCheckingProcess(enabled)
        }
    }

    /**
     * With no arguments to hold, replay just repeats the bare call.
     */
    inner class ShowOfferListCommand : ViewCommand<TrackingView>("showOfferList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showOfferList()
        }
    }

    inner class ShowTripIsRejectedCommand : ViewCommand<TrackingView>("showTripIsRejected", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showTripIsRejected()
        }
    }

    inner class ShowSnackbarCommand(
        val text: String
    ) : ViewCommand<TrackingView>("showSnackbar", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showSnackbar(text)
        }
    }

    /**
     * Keeps the retry listener alive until a view has shown the dialog.
     */
    inner class ShowNetworkErrorDialogCommand(
        val listener: RequestStatusListener
    ) : ViewCommand<TrackingView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showNetworkErrorDialog(listener)
        }
    }

    inner class ShowOrderInfoCommand(
        val orderInfo: OrderInfo
    ) : ViewCommand<TrackingView>("showOrderInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showOrderInfo(orderInfo)
        }
    }

    inner class ShowTripInfoCommand(
        val result: TripInfoResult
    ) : ViewCommand<TrackingView>("showTripInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showTripInfo(result)
        }
    }

    inner class ShowScreenStateCommand(
        val screenState: ScreenState
    ) : ViewCommand<TrackingView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.showScreenState(screenState)
        }
    }

    inner class StartCallCommand(
        val typeWithPhone: Pair<String, String>
    ) : ViewCommand<TrackingView>("startCall", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.startCall(typeWithPhone)
        }
    }

    /**
     * This follows the same queue, deliver and release sequence as the methods above; addressList
     * may be null and is passed through as is.
     */
    override fun updateAddressList(order: Order, addressList: List<Address>?) {
        val command = UpdateAddressListCommand(order, addressList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.updateAddressList(order, addressList)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Keeps the order and the possibly null address list for replay to a view that attaches later.
     */
    inner class UpdateAddressListCommand(
        val order: Order,
        val addressList: List<Address>?
    ) : ViewCommand<TrackingView>("updateAddressList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingView) {
            mvpView.updateAddressList(order, addressList)
        }
    }

}
