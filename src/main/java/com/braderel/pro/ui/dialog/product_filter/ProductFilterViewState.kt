package com.braderel.pro.ui.dialog.product_filter

import com.braderel.pro.data.model.base.IHasId
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `ProductFilterView$$State` : MvpViewState<ProductFilterView>(), ProductFilterView {

    override fun showPropertyList(propertyList: List<IHasId>) {
        val command = ShowPropertyListCommand(propertyList)
        // The command is recorded before the view check. A call made with no view attached is
        // therefore queued and applied on attach, and the strategy keeps it for a view that
        // attaches later.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showPropertyList(propertyList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPropertyListCommand internal constructor(
        @JvmField val propertyList: List<IHasId>
    ) : ViewCommand<ProductFilterView>("showPropertyList", AddToEndSingleStrategy::class.java) {

        override fun apply(mvpView: ProductFilterView) {
            mvpView.showPropertyList(propertyList)
        }
    }
}
