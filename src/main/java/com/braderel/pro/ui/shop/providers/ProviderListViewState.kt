/*
 * Moxy view state for ProviderListView: each call becomes a command object, the command's strategy
 * updates the stored queue, and attached views receive the call directly. Views that attach later
 * get the queued commands replayed through apply. The tariff, specialization and provider lists
 * keep only their latest command, while the screen state runs once.
 */
package com.braderel.pro.ui.shop.providers

import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ProviderListView$$State`: MvpViewState<ProviderListView>(), ProviderListView {
    override fun showTariff(tariff: Tariff) {
        val command = ShowTariffCommand(tariff)
        // beforeApply runs even with no view. With AddToEndSingle the latest command is stored,
        // replacing an older one of the same method, for the next view to attach.
        viewCommands.beforeApply(command)

        // Without an attached view the call stops here, and the stored command is what reaches the
        // view later.
        if (hasNotView()) return

        for (view in views) {
            view.showTariff(tariff)
        }

        // afterApply runs only after delivery to the attached views.
        viewCommands.afterApply(command)
    }

    override fun showSpecializationList(specializationList: List<Specialization>) {
        val command = ShowSpecializationListCommand(specializationList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showSpecializationList(specializationList)
        }

        viewCommands.afterApply(command)
    }

    override fun showProviderList(providerList: List<Pair<Provider, ProviderAddress?>>) {
        val command = ShowProviderListCommand(providerList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showProviderList(providerList)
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

        // For OneExecution, afterApply drops the command, so a delivered screen state is not
        // replayed.
        viewCommands.afterApply(command)
    }

    /**
     * The command captures the argument so the same tariff can be replayed. The name string and
     * the strategy class identify it to the strategy.
     */
    inner class ShowTariffCommand(val tariff: Tariff) : ViewCommand<ProviderListView>(
        "showTariff",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: ProviderListView) {
            mvpView.showTariff(tariff)
        }
    }

    inner class ShowSpecializationListCommand(val specializationList: List<Specialization>) : ViewCommand<ProviderListView>(
        "showSpecializationList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: ProviderListView) {
            mvpView.showSpecializationList(specializationList)
        }
    }

    inner class ShowProviderListCommand(val providerList: List<Pair<Provider, ProviderAddress?>>) : ViewCommand<ProviderListView>(
        "showProviderList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: ProviderListView) {
            mvpView.showProviderList(providerList)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<ProviderListView>(
        "showScreenState",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProviderListView) {
            mvpView.showScreenState(screenState)
        }
    }
}
