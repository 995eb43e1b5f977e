/*
 * Gives the sections presenter a new ShopSectionsView$$State to hold and pass on its view
 * commands.
 */
package com.braderel.pro.ui.shop.sections

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ShopSectionsPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ShopSectionsView$$State`()
    }
}
