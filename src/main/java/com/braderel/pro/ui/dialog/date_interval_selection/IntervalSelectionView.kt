/*
 * Screen contract for the interval picker. Every call uses AddToEndSingle, so only its latest
 * value is replayed to a reattached view.
 */
package com.braderel.pro.ui.dialog.date_interval_selection

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.OrderTimeInterval
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface IntervalSelectionView : MvpView {
    @AddToEndSingle
    fun showProfile(profile: Profile)

    @AddToEndSingle
    fun showIntervalList(intervalList: List<OrderTimeInterval>)

    /**
     * The last loading flag is replayed, so a view that reattaches mid-request still shows the
     * loader.
     */
    @AddToEndSingle
    fun showLoadingState(loading: Boolean)
}
