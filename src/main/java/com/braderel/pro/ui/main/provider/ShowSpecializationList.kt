/*
 * Passes the presenter's specialization list to the view for display.
 */
package com.braderel.pro.ui.main.provider

internal fun MainProviderPresenter.showSpecializationList() {
    viewState.showSpecializationList(specializationList)
}
