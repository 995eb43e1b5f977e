/*
 * Declares the one command the sections screen takes: a one-time delivery of its section list.
 */
package com.braderel.pro.ui.shop.sections

import com.braderel.pro.data.model.shop.Section

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ShopSectionsView : MvpView {
    @OneExecution
    fun showSectionList(sectionList: List<Section>)
}
