/*
 * Commands the login-code presenter sends; each runs once under Moxy's OneExecution strategy.
 */
package com.braderel.pro.ui.login.code

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface LoginCodeView : MvpView {

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun onAccept(action: Int)
}
