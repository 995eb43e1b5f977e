/*
 * Implements ShopCheckoutView as a Moxy view state that sits between the presenter and the
 * attached checkout views. Each override follows the same path: it wraps its arguments in a
 * matching inner command and hands the command to viewCommands.beforeApply. It then returns early
 * if no view is attached; otherwise it calls the same method on every view in views and passes the
 * command to afterApply. Every command uses OneExecutionStateStrategy, which appends a command in
 * beforeApply and removes it in afterApply. A call made while detached therefore stays queued and
 * is replayed once when a view attaches, in the order the calls were made.
 */
package com.braderel.pro.ui.shop.checkout

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.other.TimeIntervalForShow
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy locates the view state by this generated name
class `ShopCheckoutView$$State` : MvpViewState<ShopCheckoutView>(), ShopCheckoutView {

    /**
     * Every override in this class repeats these steps: queue the command, deliver the call to
     * live views, then remove the command from the queue.
     */
    override fun createOrder() {
        val command = CreateOrderCommand()
        // Queuing comes before the view check for a reason: if it came after the early return, a
        // call made while no view is attached would be lost instead of replayed.
        viewCommands.beforeApply(command)

        // With no view attached the method stops here and skips afterApply, which is what leaves
        // the command queued for later replay.
        if (hasNotView()) return

        // Each attached view is called directly; the command object is not used for this live
        // delivery, only for replay.
        for (v in views) {
            v.createOrder()
        }

        // The command is removed only after the loop ends, so if any view throws, this line is
        // skipped and the command stays in the queue.
        viewCommands.afterApply(command)
    }

    /**
     * Replay form of createOrder: when a view attaches, Moxy calls apply on each queued command
     * and the one-execution strategy then drops it. The tag string is the method name.
     */
    inner class CreateOrderCommand internal constructor() : ViewCommand<ShopCheckoutView>("createOrder", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.createOrder()
        }
    }

    override fun initVars(
        profile: Profile,
        order: Order,
        tariff: Tariff,
    ) {
        // The command keeps the references it is given; nothing here copies profile, order or
        // tariff.
        val command = InitVarsCommand(profile, order, tariff)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.initVars(profile, order, tariff)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The fields are public vals, so apply replays exactly the arguments of the original call.
     */
    inner class InitVarsCommand internal constructor(
        val profile: Profile,
        val order: Order,
        val tariff: Tariff,
    ) : ViewCommand<ShopCheckoutView>("initVars", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.initVars(profile, order, tariff)
        }
    }

    override fun initCheckingOrderInfo(
        processing: Boolean,
        shouldStartTracking: Boolean,
    ) {
        // Example: initCheckingOrderInfo(true, false) made while detached queues one command. On
        // attach, apply calls the view with true and false, and the command is then removed.
        val command = InitCheckingOrderInfoCommand(processing, shouldStartTracking)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.initCheckingOrderInfo(processing, shouldStartTracking)
        }

        viewCommands.afterApply(command)
    }

    inner class InitCheckingOrderInfoCommand internal constructor(
        val processing: Boolean,
        val shouldStartTracking: Boolean,
    ) : ViewCommand<ShopCheckoutView>("initCheckingOrderInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.initCheckingOrderInfo(processing, shouldStartTracking)
        }
    }

    override fun changeAddressIsSupportedStatus(addressIsSupported: Boolean) {
        // Example: calls with false and then true, both made while detached, stay queued as two
        // commands and replay in that order, so the view ends on true. This strategy neither
        // merges nor replaces earlier commands.
        val command = ChangeAddressIsSupportedStatusCommand(addressIsSupported)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.changeAddressIsSupportedStatus(addressIsSupported)
        }

        viewCommands.afterApply(command)
    }

    inner class ChangeAddressIsSupportedStatusCommand internal constructor(
        val addressIsSupported: Boolean,
    ) : ViewCommand<ShopCheckoutView>("changeAddressIsSupportedStatus", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.changeAddressIsSupportedStatus(addressIsSupported)
        }
    }

    override fun showCardBinding(
        orderId: String,
        url: String,
        withOrderCreation: Boolean,
    ) {
        // orderId, url and withOrderCreation travel in one command, so a replayed card binding
        // always gets the three values from the same call.
        val command = ShowCardBindingCommand(orderId, url, withOrderCreation)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showCardBinding(orderId, url, withOrderCreation)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowCardBindingCommand internal constructor(
        val orderId: String,
        val url: String,
        val withOrderCreation: Boolean,
    ) : ViewCommand<ShopCheckoutView>("showCardBinding", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showCardBinding(orderId, url, withOrderCreation)
        }
    }

    /**
     * The overrides from here to the end follow the createOrder pattern; only the command type and
     * its arguments differ.
     */
    override fun showOrderTime(interval: TimeIntervalForShow) {
        val command = ShowOrderTimeCommand(interval)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showOrderTime(interval)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowOrderTimeCommand internal constructor(
        val interval: TimeIntervalForShow,
    ) : ViewCommand<ShopCheckoutView>("showOrderTime", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showOrderTime(interval)
        }
    }

    override fun showAddress(address: Address) {
        // A new address made while detached does not overwrite an older queued one; both reach the
        // view on attach, oldest first.
        val command = ShowAddressCommand(address)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showAddress(address)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAddressCommand internal constructor(
        val address: Address,
    ) : ViewCommand<ShopCheckoutView>("showAddress", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showAddress(address)
        }
    }

    override fun showOrderCreationWarning() {
        val command = ShowOrderCreationWarningCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showOrderCreationWarning()
        }

        viewCommands.afterApply(command)
    }

    /**
     * A command with no fields: two calls made while detached queue two distinct instances, and
     * afterApply removes only the instance it is given.
     */
    inner class ShowOrderCreationWarningCommand internal constructor() : ViewCommand<ShopCheckoutView>("showOrderCreationWarning", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showOrderCreationWarning()
        }
    }

    override fun showPayment(payment: PaymentType) {
        val command = ShowPaymentCommand(payment)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showPayment(payment)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPaymentCommand internal constructor(
        val payment: PaymentType,
    ) : ViewCommand<ShopCheckoutView>("showPayment", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showPayment(payment)
        }
    }

    override fun showPassenger(
        orderForYourself: Boolean,
        passenger: Passenger?,
    ) {
        // passenger may be null; the command stores the null as it is, and apply passes it on
        // unchanged.
        val command = ShowPassengerCommand(orderForYourself, passenger)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showPassenger(orderForYourself, passenger)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPassengerCommand internal constructor(
        val orderForYourself: Boolean,
        val passenger: Passenger?,
    ) : ViewCommand<ShopCheckoutView>("showPassenger", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showPassenger(orderForYourself, passenger)
        }
    }

    override fun showPopup(text: String) {
        // A popup queued while detached is shown once after attach and is not shown again on a
        // later reattach, because the strategy drops it after replay.
        val command = ShowPopupCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showPopup(text)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPopupCommand internal constructor(
        val text: String,
    ) : ViewCommand<ShopCheckoutView>("showPopup", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showPopup(text)
        }
    }

    override fun showPrepaymentLink(paymentLink: String) {
        // If this is called while no view is attached, the prepayment link waits in the queue
        // until a view attaches rather than being lost.
        val command = ShowPrepaymentLinkCommand(paymentLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showPrepaymentLink(paymentLink)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPrepaymentLinkCommand internal constructor(
        val paymentLink: String,
    ) : ViewCommand<ShopCheckoutView>("showPrepaymentLink", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showPrepaymentLink(paymentLink)
        }
    }

    override fun showDeliveryType(deliveryType: String) {
        val command = ShowDeliveryTypeCommand(deliveryType)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showDeliveryType(deliveryType)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowDeliveryTypeCommand internal constructor(
        val deliveryType: String,
    ) : ViewCommand<ShopCheckoutView>("showDeliveryType", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showDeliveryType(deliveryType)
        }
    }

    override fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String,
    ) {
        // Tracking is queued like every other call, so if no view is attached it starts once, when
        // the next view attaches.
        val command = StartTrackingCommand(orderId, orderNumber, orderType)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.startTracking(orderId, orderNumber, orderType)
        }

        viewCommands.afterApply(command)
    }

    inner class StartTrackingCommand internal constructor(
        val orderId: String,
        val orderNumber: String,
        val orderType: String,
    ) : ViewCommand<ShopCheckoutView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.startTracking(orderId, orderNumber, orderType)
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        // showScreenState and showBonusUpdateState build separate command types with separate
        // tags, so a queued screen state and a queued bonus state never replace each other.
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand internal constructor(
        val screenState: ScreenState,
    ) : ViewCommand<ShopCheckoutView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showScreenState(screenState)
        }
    }

    override fun showWarning(text: String) {
        // showWarning and showPopup both take plain text and use separate commands, so each call
        // replays through its own view method.
        val command = ShowWarningCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showWarning(text)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowWarningCommand internal constructor(
        val text: String,
    ) : ViewCommand<ShopCheckoutView>("showWarning", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showWarning(text)
        }
    }

    override fun enableBindCheckingProcess(enabled: Boolean) {
        // The enabled flag is replayed as it was given; a true followed by a false made while
        // detached reaches the view as both calls, in that order.
        val command = EnableBindCheckingProcessCommand(enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.enableBindCheckingProcess(enabled)
        }

        viewCommands.afterApply(command)
    }

    inner class EnableBindCheckingProcessCommand internal constructor(
        val enabled: Boolean,
    ) : ViewCommand<ShopCheckoutView>("enableBindCheckingProcess", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.enableBindCheckingProcess(enabled)
        }
    }

    override fun showBonusUpdateState(screenState: ScreenState) {
        val command = ShowBonusUpdateStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showBonusUpdateState(screenState)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowBonusUpdateStateCommand internal constructor(
        val screenState: ScreenState,
    ) : ViewCommand<ShopCheckoutView>("showBonusUpdateState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showBonusUpdateState(screenState)
        }
    }

    override fun showCostValue(
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double?,
        discount: String,
    ) {
        // Example: showCostValue(1200.0, null, 150.0, "10%") queues a command holding those four
        // values. The nullable undiscounted cost and delivery cost pass through to the view
        // unchanged, including nulls.
        val command = ShowCostValueCommand(summaryCost, summaryCostNoDiscount, deliveryCost, discount)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showCostValue(summaryCost, summaryCostNoDiscount, deliveryCost, discount)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowCostValueCommand internal constructor(
        val summaryCost: Double,
        val summaryCostNoDiscount: Double?,
        val deliveryCost: Double?,
        val discount: String,
    ) : ViewCommand<ShopCheckoutView>("showCostValue", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showCostValue(summaryCost, summaryCostNoDiscount, deliveryCost, discount)
        }
    }

    override fun onChangeCartContent() {
        // Like createOrder this command has no arguments, so replaying it only tells the view that
        // the cart changed, with no data attached.
        val command = OnChangeCartContentCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.onChangeCartContent()
        }

        viewCommands.afterApply(command)
    }

    inner class OnChangeCartContentCommand internal constructor() : ViewCommand<ShopCheckoutView>("onChangeCartContent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.onChangeCartContent()
        }
    }

    override fun showBonusData(profile: Profile, tariff: Tariff) {
        // Profile and tariff are passed to the view in the same order the view method declares
        // them, both on live delivery and in replay.
        val command = ShowBonusDataCommand(profile, tariff)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.showBonusData(profile, tariff)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowBonusDataCommand internal constructor(
        val profile: Profile,
        val tariff: Tariff,
    ) : ViewCommand<ShopCheckoutView>("showBonusData", OneExecutionStateStrategy::class.java) {
        /**
         * apply is the replay path for the last command type; like every other apply here, it
         * calls the view once and leaves removal from the queue to the strategy.
         */
        override fun apply(mvpView: ShopCheckoutView) {
            mvpView.showBonusData(profile, tariff)
        }
    }
}
