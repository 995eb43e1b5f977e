/*
 * Screen contract for profile editing. Every call uses OneExecution, so each one reaches a view
 * once and is not replayed on a later attach.
 */
package com.braderel.pro.ui.dialog.profile_edit

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProfileEditView : MvpView {
    @OneExecution
    fun showProfile(profile: Profile)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun onUpdateCompleted()

    /**
     * The listener is passed through to the view, which decides how the retry works.
     */
    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)
}
