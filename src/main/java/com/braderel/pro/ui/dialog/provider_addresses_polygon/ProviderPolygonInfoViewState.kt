/*
 * Relays ProviderPolygonInfoView calls from a presenter to attached views while keeping a queue of
 * pending commands. Each method wraps its arguments in a matching inner command and hands it to
 * the queue. It then calls every attached view directly and tells the queue the command was
 * applied. All six commands use the one-execution strategy, so a command is queued before applying
 * and removed after. A call made while no view is attached therefore survives until a view
 * attaches and receives it once through the command's apply.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon

import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Acts both as the view the presenter talks to, since it implements the interface, and as the
 * store Moxy uses to replay commands to views that attach later.
 */
class `ProviderPolygonInfoView$$State` : MvpViewState<ProviderPolygonInfoView>(), ProviderPolygonInfoView {
    override fun showProviderInfo(provider: Provider?, addressList: List<IHasId>?) {
        val command: ViewCommand<ProviderPolygonInfoView> =
            ShowProviderInfoCommand(
                provider,
                addressList
            )
        // Must come before the view check: a command not recorded here would be lost when no view
        // is attached.
        viewCommands.beforeApply(command)
        // With no view, the method stops here, leaving the command queued and skipping afterApply,
        // so the next attaching view receives it.
        if (hasNotView()) return
        for (view in views) {
            view.showProviderInfo(provider, addressList)
        }
        // Removes the command from the queue under the one-execution strategy, so a view attaching
        // later does not get it again.
        viewCommands.afterApply(command)
    }

    override fun showAddress(address: BaseAddress?) {
        val command: ViewCommand<ProviderPolygonInfoView> = ShowAddressCommand(address)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAddress(address)
        }
        viewCommands.afterApply(command)
    }

    override fun handleReverse() {
        val command: ViewCommand<ProviderPolygonInfoView> = HandleReverseCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.handleReverse()
        }
        viewCommands.afterApply(command)
    }

    override fun showMarkerState(isEnabled: Boolean) {
        val command: ViewCommand<ProviderPolygonInfoView> = ShowMarkerStateCommand(isEnabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showMarkerState(isEnabled)
        }
        viewCommands.afterApply(command)
    }

    override fun showMarkerText(text: String?) {
        val command: ViewCommand<ProviderPolygonInfoView> = ShowMarkerTextCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showMarkerText(text)
        }
        viewCommands.afterApply(command)
    }

    override fun unlockMovedWithReverseFlag() {
        val command: ViewCommand<ProviderPolygonInfoView> =
            UnlockMovedWithReverseFlagCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.unlockMovedWithReverseFlag()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Captures the arguments so the call can be replayed later; the name string and strategy class
     * tell the queue how to treat it.
     */
    inner class ShowProviderInfoCommand(val provider: Provider?, val addressList: List<IHasId>?) :
        ViewCommand<ProviderPolygonInfoView>(
            "showProviderInfo",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showProviderInfo(provider, addressList)
        }
    }

    inner class ShowAddressCommand(val address: BaseAddress?) :
        ViewCommand<ProviderPolygonInfoView>(
            "showAddress",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showAddress(address)
        }
    }

    /**
     * Carries no arguments, so a replay simply repeats the call.
     */
    inner class HandleReverseCommand :
        ViewCommand<ProviderPolygonInfoView>(
            "handleReverse",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.handleReverse()
        }
    }

    inner class ShowMarkerStateCommand(val isEnabled: Boolean) :
        ViewCommand<ProviderPolygonInfoView>(
            "showMarkerState",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showMarkerState(isEnabled)
        }
    }

    inner class ShowMarkerTextCommand(val text: String?) :
        ViewCommand<ProviderPolygonInfoView>(
            "showMarkerText",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showMarkerText(text)
        }
    }

    inner class UnlockMovedWithReverseFlagCommand :
        ViewCommand<ProviderPolygonInfoView>(
            "unlockMovedWithReverseFlag",
            OneExecutionStateStrategy::class.java
        ) {
        /**
         * Replays the call on the view passed in by the queue, which may be a different instance
         * from the one active at the original call.
         */
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.unlockMovedWithReverseFlag()
        }
    }
}
