/*
 * Commands the profile-filling presenter sends to its fragment. All of them are OneExecution, so
 * none is replayed to a recreated view once delivered.
 */
package com.braderel.pro.ui.other.filling_profile.fragment

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProfileFillingView : MvpView {
    /**
     * The view reads the profile from the presenter.
     */
    @OneExecution
    fun showProfile()

    @OneExecution
    fun hideFullscreen()

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun startNextActivity()
}
