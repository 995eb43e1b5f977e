/*
 * Relays showProvider from the presenter to attached views. The call is wrapped in a command and
 * queued. If no view is attached, it stays queued for the next one; otherwise every view gets it
 * and it is removed.
 */
package com.braderel.pro.ui.dialog.provider_info

import com.braderel.pro.data.model.shop.Provider
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ProviderInfoView$$State` : MvpViewState<ProviderInfoView>(), ProviderInfoView {
    override fun showProvider(provider: Provider) {
        val command: ViewCommand<ProviderInfoView> = ShowProviderCommand(provider)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showProvider(provider)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowProviderCommand(val provider: Provider) :
        ViewCommand<ProviderInfoView>(
            "showProvider",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProviderInfoView) {
            mvpView.showProvider(provider)
        }
    }
}
