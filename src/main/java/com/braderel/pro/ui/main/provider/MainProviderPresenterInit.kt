/*
 * When invoked, asks the presenter's view state to handle the profile; the scope argument is
 * ignored.
 */
package com.braderel.pro.ui.main.provider

import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterInit(
    private val presenter: MainProviderPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.handleProfile()
}
