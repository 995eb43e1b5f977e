/*
 * Stands in for the sections view: each showSectionList call becomes a command that is recorded in
 * viewCommands, applied to every attached view, and can later be applied again to a view through
 * ShowSectionListCommand.
 */
package com.braderel.pro.ui.shop.sections

import com.braderel.pro.data.model.shop.Section

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ShopSectionsView$$State`: MvpViewState<ShopSectionsView>(), ShopSectionsView {
    override fun showSectionList(sectionList: List<Section>) {
        val command = ShowSectionListCommand(
            sectionList
        )
        viewCommands.beforeApply(command)

        // With no view attached, the command stays as beforeApply recorded it, and afterApply is
        // never reached.
        if(hasNotView()) return

        for (view in views) {
            view.showSectionList(sectionList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowSectionListCommand(
        val sectionList: List<Section>
    ) : ViewCommand<ShopSectionsView>(
        "showSectionList",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ShopSectionsView) {
            mvpView.showSectionList(sectionList)
        }
    }
}
