/*
 * Declares the single command the login presenter sends to its screen.
 */
package com.braderel.pro.ui.login

import com.braderel.pro.data.state.ScreenState

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface LoginView : MvpView {

    /**
     * Runs once and is not replayed to views that attach later.
     */
    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
