package com.braderel.pro.ui.dialog.product_filter

import com.braderel.pro.data.model.base.IHasId
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface ProductFilterView : MvpView {
    /**
     * Kept in the view state and replayed when a view re-attaches, such as after recreation.
     */
    @AddToEndSingle
    fun showPropertyList(propertyList: List<IHasId>)
}
