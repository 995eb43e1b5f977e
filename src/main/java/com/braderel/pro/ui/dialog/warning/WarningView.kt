/*
 * OneExecution delivers each showWarning call once instead of replaying it.
 */
package com.braderel.pro.ui.dialog.warning

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

/**
 * Интерфейс обратной связи.
 */
interface WarningView : MvpView {
    @OneExecution
    fun showWarning(success:Boolean, title:String, subTitle:String)
}
