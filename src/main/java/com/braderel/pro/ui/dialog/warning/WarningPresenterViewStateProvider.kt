/*
 * Gives the presenter a new WarningView$$State, which queues and forwards its view commands.
 */
package com.braderel.pro.ui.dialog.warning

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `WarningPresenter$$ViewStateProvider`:ViewStateProvider()
{
    override fun getViewState(): MvpViewState<out MvpView> {
        return `WarningView$$State`()
    }
}
