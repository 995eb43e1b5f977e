/*
 * Declares the refill dialog's view calls; each is marked one-execution, so Moxy delivers it once
 * and does not restore it.
 */
package com.braderel.pro.ui.dialog.refill_balance

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface RefillBalanceView: MvpView
{
    @OneExecution
    fun showPriceEditHint(hint: String)

    @OneExecution
    fun showRefillUrl(url: String)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
