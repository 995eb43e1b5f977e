/*
 * When invoked, passes the section list captured at construction to the presenter's view state as
 * promo sections.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.shop.Section
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterRequestPromoSectionList2(
    private val presenter: MainProviderPresenter,
    private val sectionList: List<Section>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.showPromoSectionList(sectionList)
}
