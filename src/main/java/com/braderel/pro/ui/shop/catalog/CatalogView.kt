/*
 * Declares what a catalog presenter can push to its view, from the section list with products to
 * screen state and an analytics event; every method is marked OneExecution, so each call reaches a
 * view once.
 */
package com.braderel.pro.ui.shop.catalog

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface CatalogView: MvpView {

	@OneExecution
	fun showSectionList(sectionList: List<Section>, products: List<IHasId>)

	@OneExecution
	fun showFilterButton(filterExist: Boolean)

	@OneExecution
	fun setToolbarText(text: String)

	@OneExecution
	fun showProviderId(providerId: String)

	@OneExecution
	fun showUpdatedProduct(product: Product)

	@OneExecution
	fun showScreenState(screenState: ScreenState)

	@OneExecution
	fun pushFirebaseEvent(itemId: String, argument: Map<String, String>)
}
