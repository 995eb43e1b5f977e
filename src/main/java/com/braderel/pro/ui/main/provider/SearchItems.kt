/*
 * Stores search results: sale results replace the sale list, and all other results go into the
 * badge map under the badge id.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.shop.Product

internal fun MainProviderPresenter.searchItems(
    searchType: String?,
    productList: List<Product>,
    badgeId: String?
) {
    if (searchType == "sale_items") {
        saleProductList = productList.toMutableList()
        viewState.showProductSaleList(productList.toMutableList())
    } else {
        // A null badge id files results under key 0.
        badgeListCollection.put(badgeId?.toInt() ?: 0, productList.toMutableList())
        viewState.updateScreenContent()
    }
}
