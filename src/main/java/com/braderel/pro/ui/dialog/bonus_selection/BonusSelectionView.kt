/*
 * Commands sent to the bonus sheet. Moxy keeps the latest call of each and replays it when the
 * view reattaches.
 */
package com.braderel.pro.ui.dialog.bonus_selection

import com.braderel.pro.data.model.Profile
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface BonusSelectionView: MvpView{

    @AddToEndSingle
    fun showSelectedValue(value: Int)

    @AddToEndSingle
    fun showProfile(profile: Profile)

}
