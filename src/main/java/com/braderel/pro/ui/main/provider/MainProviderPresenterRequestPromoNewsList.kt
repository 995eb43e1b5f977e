/*
 * When invoked, passes the banner news list captured at construction to the presenter's view state
 * to show.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.shop.News
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterRequestPromoNewsList(
    private val presenter: MainProviderPresenter,
    private val bannerList: List<News>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.showBannerList(bannerList)
}
