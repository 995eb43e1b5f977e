/*
 * Commands for the product search screen. The updated product runs once, while content, screen
 * state and loading flag keep their latest value for replay to a reattached view.
 */
package com.braderel.pro.ui.shop.search_items

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface SearchProductView : MvpView {
    @OneExecution
    fun showUpdatedProduct(product: Product)

    @AddToEndSingle
    fun showContent(contentList: List<IHasId>)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)

    @AddToEndSingle
    fun showLoading(isLoading: Boolean)
}
