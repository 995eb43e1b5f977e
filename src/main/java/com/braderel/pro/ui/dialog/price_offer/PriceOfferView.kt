/*
 * Declares the one callback through which the presenter hands the dialog the profile.
 */
package com.braderel.pro.ui.dialog.price_offer

import com.braderel.pro.data.model.Profile

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface PriceOfferView : MvpView {

    @OneExecution
    fun init(profile: Profile)
}
