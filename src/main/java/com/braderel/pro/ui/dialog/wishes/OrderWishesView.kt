/*
 * Lets the presenter push the ordered option list to the dialog, with each list delivered once
 * rather than replayed.
 */
package com.braderel.pro.ui.dialog.wishes

import com.braderel.pro.data.model.tariff.TariffOption
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OrderWishesView: MvpView {

    @OneExecution
    fun showWishesList(optionList: MutableList<TariffOption>)
}
