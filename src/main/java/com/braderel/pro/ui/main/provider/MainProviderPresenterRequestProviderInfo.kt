/*
 * Shows the provider address selection when a setting and a shown-before flag allow it; a null
 * providerId shows nothing and returns null.
 */
package com.braderel.pro.ui.main.provider

import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterRequestProviderInfo(
    private val presenter: MainProviderPresenter,
    private val addressSelectionWasShow: Boolean,
    private val showAddressSelection: String?
) : suspend (CoroutineScope) -> Unit? {

    // "1" shows the address selection only once, "2" shows it every time
    override suspend fun invoke(scope: CoroutineScope): Unit? =
        presenter.providerId?.let {
            // With "1" and the flag true nothing is shown; "2" ignores the flag.
            if ((!addressSelectionWasShow && showAddressSelection == "1") || showAddressSelection == "2")
                presenter.viewState.showProviderAddressSelection(it)
        }
}
