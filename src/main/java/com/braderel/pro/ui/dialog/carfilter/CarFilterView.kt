/*
 * The profile and model list are kept for views that reattach; each screen state is delivered
 * once, so it is not replayed after recreation.
 */
package com.braderel.pro.ui.dialog.carfilter

import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CarFilterView : MvpView {
    @AddToEndSingle
    fun showProfile(profile: Profile)

    @AddToEndSingle
    fun showModelList(carList: List<CarModel>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
