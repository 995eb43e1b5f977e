/*
 * Declares the calls a profile screen receives; each is OneExecution, so a call reaches an
 * attached view once and is not replayed after that.
 */
package com.braderel.pro.ui.profile

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProfileView : MvpView {
    @OneExecution
    fun showProfile(profile: Profile)
    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener?)
    @OneExecution
    fun showScreenState(screenState: ScreenState)
    @OneExecution
    fun logoutDoneEvent()
    @OneExecution
    fun deleteAccountEvent(deleted: Boolean)
}
