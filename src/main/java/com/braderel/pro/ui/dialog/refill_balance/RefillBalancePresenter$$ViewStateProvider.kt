/*
 * Supplies Moxy with a fresh RefillBalanceView state object that buffers commands for the refill
 * balance presenter.
 */
package com.braderel.pro.ui.dialog.refill_balance

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `RefillBalancePresenter$$ViewStateProvider` : ViewStateProvider()
{
    override fun getViewState(): MvpViewState<out MvpView> = `RefillBalanceView$$State`()
}
