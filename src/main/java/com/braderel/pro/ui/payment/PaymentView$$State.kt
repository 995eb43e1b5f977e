/*
 * Sits between the payment presenter and its attached PaymentView instances, and records each call
 * as a command so that a view attaching later still receives it. Every method follows the same
 * order. It wraps the arguments in a command, lets the command queue apply the command's strategy
 * in beforeApply, forwards the call to each attached view, then calls afterApply. The inner
 * command classes hold the arguments and replay them through apply. The strategy class each one
 * names decides whether the command stays queued for later views or is dropped once it has run.
 */
package com.braderel.pro.ui.payment

import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `PaymentView$$State` : MvpViewState<PaymentView>(), PaymentView {

    override fun showPaymentList(paymentList: List<PaymentType>) {
        val command = ShowPaymentListCommand(paymentList)
        // The command is queued by its strategy before any view is touched, so it is already
        // recorded if no view is attached.
        viewCommands.beforeApply(command)
        // With no view attached the method ends here and skips afterApply, so the queued command
        // waits and is replayed when a view attaches.
        if (hasNotView()) return
        for (view in views) {
            view.showPaymentList(paymentList)
        }
        // afterApply gives the strategy its chance to drop the command once it has been delivered:
        // OneExecution commands leave the queue here, and AddToEndSingle ones stay for later
        // views.
        viewCommands.afterApply(command)
    }

    override fun showBonusData(value: Double) {
        val command = ShowBonusDataCommand(value)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showBonusData(value)
        }
        viewCommands.afterApply(command)
    }

    override fun isContainCardPayment(contain: Boolean) {
        val command = IsContainCardPaymentCommand(contain)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.isContainCardPayment(contain)
        }
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    override fun enableBindCheckingProcess(enabled: Boolean) {
        val command = EnableBindCheckingProcessCommand(enabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.enableBindCheckingProcess(enabled)
        }
        viewCommands.afterApply(command)
    }

    override fun showSnackBar(text: String) {
        val command = ShowSnackBarCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showSnackBar(text)
        }
        viewCommands.afterApply(command)
    }

    override fun showWebScreen(orderId: String, url: String) {
        val command = ShowWebScreenCommand(orderId, url)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showWebScreen(orderId, url)
        }
        viewCommands.afterApply(command)
    }

    override fun showWebScreen(url: String) {
        val command = ShowWebScreenUrlCommand(url)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showWebScreen(url)
        }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle means a new payment list replaces any earlier queued one, and only the latest
     * list is replayed to each view that attaches.
     */
    inner class ShowPaymentListCommand(val paymentList: List<PaymentType>) :
        ViewCommand<PaymentView>("showPaymentList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showPaymentList(paymentList)
    }

    inner class ShowBonusDataCommand(val value: Double) :
        ViewCommand<PaymentView>("showBonusData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showBonusData(value)
    }

    inner class IsContainCardPaymentCommand(val contain: Boolean) :
        ViewCommand<PaymentView>("isContainCardPayment", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PaymentView) = view.isContainCardPayment(contain)
    }

    /**
     * OneExecution means the screen state reaches the views once and is not replayed on a later
     * attach.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<PaymentView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showScreenState(screenState)
    }

    inner class EnableBindCheckingProcessCommand(val enabled: Boolean) :
        ViewCommand<PaymentView>("enableBindCheckingProcess", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PaymentView) = view.enableBindCheckingProcess(enabled)
    }

    inner class ShowSnackBarCommand(val text: String) :
        ViewCommand<PaymentView>("showSnackBar", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showSnackBar(text)
    }

    inner class ShowWebScreenCommand(val orderId: String, val url: String) :
        ViewCommand<PaymentView>("showWebScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showWebScreen(orderId, url)
    }

    /**
     * Carries the one-argument showWebScreen overload; it shares the command name with
     * ShowWebScreenCommand but is a separate class with its own apply.
     */
    inner class ShowWebScreenUrlCommand(val url: String) :
        ViewCommand<PaymentView>("showWebScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PaymentView) = view.showWebScreen(url)
    }
}
