/*
 * Gives Moxy a new ProfileEditView$$State each time a view state is needed for
 * ProfileEditPresenter.
 */
package com.braderel.pro.ui.dialog.profile_edit

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `ProfileEditPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProfileEditView$$State`()
}
