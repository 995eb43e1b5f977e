/*
 * Declares the single call the tips presenter makes on its view. AddToEndSingle keeps only the
 * newest profile for replay.
 */
package com.braderel.pro.ui.dialog.tips_confirmation

import com.braderel.pro.data.model.Profile

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface TipsConfirmationView : MvpView {

    @AddToEndSingle fun showProfile(profile: Profile)
}
