/*
 * Lists the commands the splash presenter sends to its screen, each delivered once and not
 * replayed.
 */
package com.braderel.pro.ui.splash

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface SplashView : MvpView {
    @OneExecution
    fun openPlayStorePage()

    @OneExecution
    fun showErrorDialog(message: Int)

    @OneExecution
    fun nextActivity()
}
