/*
 * Declares the one view callback that receives delivery type names, applied once per call.
 */
package com.braderel.pro.ui.dialog.address_shop_selection

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface AddressShopSelectionView : MvpView {

    @OneExecution
    fun showFragmentList(deliveryTypeList: List<String>)

}
