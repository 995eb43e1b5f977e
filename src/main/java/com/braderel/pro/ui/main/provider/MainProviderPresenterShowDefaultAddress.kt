/*
 * When invoked, asks the presenter's view state to show the given address, always tagged with the
 * type "delivery".
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.Address
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterShowDefaultAddress(
    private val presenter: MainProviderPresenter,
    private val address: Address
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.showAddress(address, "delivery")
}
