/*
 * Forwards an updated item to the view, and the item must be a Product.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product

internal fun MainProviderPresenter.showUpdatedProduct(product: IHasId) {
    viewState.showUpdatedProduct(product = product as Product)
}
