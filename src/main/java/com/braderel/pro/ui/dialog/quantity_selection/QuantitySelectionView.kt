/*
 * The contract the presenter drives; showProfile is delivered once rather than replayed.
 */
package com.braderel.pro.ui.dialog.quantity_selection

import com.braderel.pro.data.model.Profile

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface QuantitySelectionView : MvpView {

    @OneExecution
    fun showProfile(profile: Profile)
}
