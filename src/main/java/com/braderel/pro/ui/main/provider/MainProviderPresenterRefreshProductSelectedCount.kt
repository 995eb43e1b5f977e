/*
 * Copies a product's count into a cart item's quantity, then tells the view the product changed.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterRefreshProductSelectedCount(
    private val tempCartItem: CartItem,
    private val item: IHasId,
    private val presenter: MainProviderPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Throws ClassCastException when item is not a Product.
        tempCartItem.quantity = (item as Product).count
        presenter.viewState.showUpdatedProduct(item)
    }
}
