/*
 * Flags whether filters exist, based on whether any section properties were given, then redraws
 * the section and product lists.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.shop.filter.PropertyType

internal fun MainProviderPresenter.showProviderItems(sectionPropertiesList: List<PropertyType>) {
    viewState.isFilterExist(sectionPropertiesList.isNotEmpty())
    viewState.showProductList(sectionList, productList, false)
}
