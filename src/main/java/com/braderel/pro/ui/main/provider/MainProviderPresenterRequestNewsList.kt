/*
 * When invoked, tells the presenter's view state to show the news list; no data is passed.
 */
package com.braderel.pro.ui.main.provider

import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterRequestNewsList(
    private val presenter: MainProviderPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.showNewsList()
}
