/*
 * On resume, refreshes products for the current tariff unless the city changed; otherwise clears
 * the order's provider address id and the cart, and resets the location.
 */
package com.braderel.pro.ui.main.provider

import timber.log.Timber

internal fun MainProviderPresenter.resumeScreenSession() {
    if (!cityIdWasChanged) {
        if (tariffId != null) {
            tariffId?.let { viewState.updateProductList(it) }
        } else {
            Timber.w("Tariff id is null")
            // With no tariff there is nothing to show, so the bottom container is hidden.
            viewState.updateBottomContainer(false)
        }
    } else {
        updateOrderProviderAddressId(null)
        tariffId?.let {
            clearCart(it)
        }
        locationSetup(getCurrentCity()?.location, false)
    }
    viewState.handleProfile()
}
