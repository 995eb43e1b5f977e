package com.braderel.pro.ui.login.phone

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface LoginPhoneView : MvpView {
    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun init()

    @OneExecution
    fun showProfile(profile: Profile)

    @OneExecution
    fun updatePhoneValues()

    /**
     * action is a navigation action id; timeout is the resend delay in seconds.
     */
    @OneExecution
    fun onAccept(action: Int, timeout: Int)
}
