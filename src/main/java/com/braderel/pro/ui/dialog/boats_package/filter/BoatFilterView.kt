/*
 * Both calls use AddToEndSingle, so a reattached view receives just the latest list and the latest
 * screen state.
 */
package com.braderel.pro.ui.dialog.boats_package.filter

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface BoatFilterView : MvpView {
    @AddToEndSingle
    fun showListData(itemList: List<IHasId>)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}
