/*
 * Passes the presenter's section list to the view for display.
 */
package com.braderel.pro.ui.main.provider

internal fun MainProviderPresenter.showProviderSections() {
    viewState.showSectionList(sectionList)
}
