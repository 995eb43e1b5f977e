/*
 * Implements TrackingTaxiView as a Moxy view state that sits between a presenter and any attached
 * screens. Each interface method wraps its arguments in a matching inner command, passes it to
 * viewCommands.beforeApply, forwards the call to every attached view and then calls afterApply.
 * Every command uses OneExecutionStateStrategy, so the queue holds it only until it has been
 * delivered once. If no view is attached, the method returns right after beforeApply, and the
 * command waits in the queue for the next view that attaches.
 */
package com.braderel.pro.ui.tracking.taxi

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.CarData
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Because it implements TrackingTaxiView, a presenter can call this object just as it would call
 * the screen; the views set and the viewCommands queue it relies on come from MvpViewState.
 */
class `TrackingTaxiView$$State` : MvpViewState<TrackingTaxiView>(), TrackingTaxiView {

    /**
     * Every method below follows this pattern: build the command, queue it, call each attached
     * view directly, then let the strategy take the command out of the queue.
     */
    override fun startCall(contact: CityContact) {
        val command = StartCallCommand(contact)

        // Queueing comes before the view check so that the call is not lost when nothing is
        // attached; a view that attaches later receives it through the command's apply.
        viewCommands.beforeApply(command)

        // With no view attached, afterApply is skipped, which leaves the command queued for replay
        // instead of being dropped.
        if (hasNotView()) return

        // Each attached view gets the call directly; with two views attached both see it, yet
        // afterApply below still runs only once.
        for (view in views) {
            view.startCall(contact)
        }

        // Under the one-execution strategy this removes the command again, so a view that attaches
        // later does not receive the same call a second time.
        viewCommands.afterApply(command)
    }

    override fun showCallDialog(typeList: List<CityContact>) {
        val command = ShowCallDialogCommand(typeList)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showCallDialog(typeList)
        }

        viewCommands.afterApply(command)
    }

    override fun showOrder(
        order: Order,
        carData: CarData?,
        predvPrice: String?,
        realtimePrice: String?
    ) {
        // A null carData or null price goes into the command unchanged; any handling of missing
        // values happens in the view's showOrder.
        val command = ShowOrderCommand(order, carData, predvPrice, realtimePrice)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showOrder(order, carData, predvPrice, realtimePrice)
        }

        viewCommands.afterApply(command)
    }

    override fun showAdditionalInfo() {
        // A call with no arguments still creates a new command each time, so two calls made while
        // detached are queued and replayed as two separate calls.
        val command = ShowAdditionalInfoCommand()

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showAdditionalInfo()
        }

        viewCommands.afterApply(command)
    }

    override fun showHeaderNotifyText(isShow: Boolean) {
        val command = ShowHeaderNotifyTextCommand(isShow)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showHeaderNotifyText(isShow)
        }

        viewCommands.afterApply(command)
    }

    override fun showSnackbar(text: String) {
        val command = ShowSnackbarCommand(text)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showSnackbar(text)
        }

        viewCommands.afterApply(command)
    }

    override fun showCar(car: Car?) {
        // A null car is queued and delivered like any other value; the state does no filtering.
        val command = ShowCarCommand(car)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showCar(car)
        }

        viewCommands.afterApply(command)
    }

    override fun showCarTime(time: Int) {
        val command = ShowCarTimeCommand(time)

        // The one-execution strategy only appends here, so if showCarTime(5) and then
        // showCarTime(3) are called while detached, an attaching view receives 5 and then 3, in
        // that order.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showCarTime(time)
        }

        viewCommands.afterApply(command)
    }

    override fun showContactButton(showContactUsButton: Boolean) {
        val command = ShowContactButtonCommand(showContactUsButton)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showContactButton(showContactUsButton)
        }

        viewCommands.afterApply(command)
    }

    override fun showRouteLine(route: List<LatLng>) {
        // The command holds the same route list it was given, so a replay shows whatever that list
        // contains at replay time.
        val command = ShowRouteLineCommand(route)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showRouteLine(route)
        }

        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<Address>, withShowRipple: Boolean) {
        // The ripple flag is stored together with the list, so a replayed call uses the same
        // withShowRipple value as the original call.
        val command = ShowAddressListCommand(addressList, withShowRipple)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showAddressList(addressList, withShowRipple)
        }

        viewCommands.afterApply(command)
    }

    override fun showChatButton(show: Boolean) {
        val command = ShowChatButtonCommand(show)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showChatButton(show)
        }

        viewCommands.afterApply(command)
    }

    override fun showRejectButton(show: Boolean) {
        val command = ShowRejectButtonCommand(show)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showRejectButton(show)
        }

        viewCommands.afterApply(command)
    }

    override fun showOrderStatus(status: String) {
        val command = ShowOrderStatusCommand(status)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showOrderStatus(status)
        }

        viewCommands.afterApply(command)
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        // While no view is attached, the queued command keeps a reference to the listener until it
        // has been delivered.
        val command = ShowNetworkErrorDialogCommand(listener)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showNetworkErrorDialog(listener)
        }

        viewCommands.afterApply(command)
    }

    override fun showMap(map: Int, order: Order) {
        // The map value and the order are stored as passed; the state does not read or check
        // either of them.
        val command = ShowMapCommand(map, order)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showMap(map, order)
        }

        viewCommands.afterApply(command)
    }

    override fun showOfferList() {
        val command = ShowOfferListCommand()

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showOfferList()
        }

        viewCommands.afterApply(command)
    }

    override fun updateOrderRequest(order: Order, addressList: List<Address>) {
        // Both the order and the address list are captured by reference, just as in showOrder and
        // showAddressList.
        val command = UpdateOrderRequestCommand(order, addressList)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.updateOrderRequest(order, addressList)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Declared inner so that each command belongs to this state instance; the tag string and the
     * strategy class given to ViewCommand tell the queue when to keep or drop it.
     */
    inner class StartCallCommand(
        val contact: CityContact
    ) : ViewCommand<TrackingTaxiView>("startCall", OneExecutionStateStrategy::class.java) {
        /**
         * The queue calls apply when it replays this command to a view that attached after the
         * original call, using the arguments captured at call time.
         */
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.startCall(contact)
        }
    }

    inner class ShowCallDialogCommand(
        val typeList: List<CityContact>
    ) : ViewCommand<TrackingTaxiView>("showCallDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showCallDialog(typeList)
        }
    }

    /**
     * Holds all four showOrder arguments, nullables included, so a replay passes exactly the same
     * combination to the view.
     */
    inner class ShowOrderCommand(
        val order: Order,
        val carData: CarData?,
        val predvPrice: String?,
        val realtimePrice: String?
    ) : ViewCommand<TrackingTaxiView>("showOrder", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showOrder(order, carData, predvPrice, realtimePrice)
        }
    }

    /**
     * With no fields, this command only records that the call happened, and apply repeats it.
     */
    inner class ShowAdditionalInfoCommand :
        ViewCommand<TrackingTaxiView>("showAdditionalInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showAdditionalInfo()
        }
    }

    inner class ShowHeaderNotifyTextCommand(
        val isShow: Boolean
    ) : ViewCommand<TrackingTaxiView>(
        "showHeaderNotifyText",
        OneExecutionStateStrategy::class.java
    ) {
        /**
         * Replays the flag as it was when the call was made, even if a later call has since passed
         * the opposite value.
         */
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showHeaderNotifyText(isShow)
        }
    }

    inner class ShowSnackbarCommand(
        val text: String
    ) : ViewCommand<TrackingTaxiView>("showSnackbar", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showSnackbar(text)
        }
    }

    inner class ShowCarCommand(
        val car: Car?
    ) : ViewCommand<TrackingTaxiView>("showCar", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showCar(car)
        }
    }

    /**
     * The time is held as a plain Int, so nothing the caller does later can change the replayed
     * value, unlike the list-holding commands.
     */
    inner class ShowCarTimeCommand(
        val time: Int
    ) : ViewCommand<TrackingTaxiView>("showCarTime", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showCarTime(time)
        }
    }

    inner class ShowContactButtonCommand(
        val showContactUsButton: Boolean
    ) : ViewCommand<TrackingTaxiView>(
        "showContactButton",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showContactButton(showContactUsButton)
        }
    }

    inner class ShowRouteLineCommand(
        val route: List<LatLng>
    ) : ViewCommand<TrackingTaxiView>("showRouteLine", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showRouteLine(route)
        }
    }

    /**
     * Keeps the list and the ripple flag paired so that a replay cannot mix a list from one call
     * with a flag from another.
     */
    inner class ShowAddressListCommand(
        val addressList: List<Address>,
        val withShowRipple: Boolean
    ) : ViewCommand<TrackingTaxiView>("showAddressList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showAddressList(addressList, withShowRipple)
        }
    }

    inner class ShowChatButtonCommand(
        val show: Boolean
    ) : ViewCommand<TrackingTaxiView>("showChatButton", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showChatButton(show)
        }
    }

    inner class ShowRejectButtonCommand(
        val show: Boolean
    ) : ViewCommand<TrackingTaxiView>("showRejectButton", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showRejectButton(show)
        }
    }

    inner class ShowOrderStatusCommand(
        val status: String
    ) : ViewCommand<TrackingTaxiView>("showOrderStatus", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showOrderStatus(status)
        }
    }

    /**
     * The listener field keeps the callback reachable for as long as this command stays queued.
     */
    inner class ShowNetworkErrorDialogCommand(
        val listener: RequestStatusListener
    ) : ViewCommand<TrackingTaxiView>(
        "showNetworkErrorDialog",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showNetworkErrorDialog(listener)
        }
    }

    /**
     * Pairs the map value with its order so that a replay passes both together.
     */
    inner class ShowMapCommand(
        val map: Int,
        val order: Order
    ) : ViewCommand<TrackingTaxiView>("showMap", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showMap(map, order)
        }
    }

    /**
     * Like ShowAdditionalInfoCommand, this has no fields and replays only the fact that the call
     * happened.
     */
    inner class ShowOfferListCommand :
        ViewCommand<TrackingTaxiView>("showOfferList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.showOfferList()
        }
    }

    inner class UpdateOrderRequestCommand(
        val order: Order,
        val addressList: List<Address>
    ) : ViewCommand<TrackingTaxiView>(
        "updateOrderRequest",
        OneExecutionStateStrategy::class.java
    ) {
        /**
         * Replays the update with the order and address list captured when the call was queued.
         */
        override fun apply(mvpView: TrackingTaxiView) {
            mvpView.updateOrderRequest(order, addressList)
        }
    }
}
