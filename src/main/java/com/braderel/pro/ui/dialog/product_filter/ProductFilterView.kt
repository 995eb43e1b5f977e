package com.braderel.pro.ui.dialog.product_filter

import com.braderel.pro.data.model.base.IHasId
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProductFilterView : MvpView {
    /**
     * Delivered once and not replayed when a view re-attaches, such as after recreation.
     */
    @OneExecution
    fun showPropertyList(propertyList: List<IHasId>)
}
