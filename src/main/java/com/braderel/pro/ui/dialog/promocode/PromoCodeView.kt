/*
 * View contract of the promo code dialog; only the latest call of each method is kept for replay
 * when the view reattaches.
 */
package com.braderel.pro.ui.dialog.promocode

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface PromoCodeView : MvpView {
    @AddToEndSingle
    fun showExcitingPromo(promo: String)
    @AddToEndSingle
    fun showProfile(profile: Profile)
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}
