/*
 * Declares the Moxy view contract for the product dialog, through which a presenter pushes
 * product, cart-item, quantity, cost and message updates to the screen. ProductDialogView$$State
 * implements it and turns each call into a queued command.
 */
package com.braderel.pro.ui.shop.product

import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductType
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProductDialogView : MvpView {

    @OneExecution
    fun showProduct(product: Product, imageFormat: String, cartItem: CartItem, currency: String)

    @OneExecution
    fun showProductComposition(product: Product, productType: ProductType)

    @OneExecution
    fun showCutlery(cartItem: CartItem)

    @OneExecution
    fun showCartItem(cartItem: CartItem, typeIndex: Int, isSaved: Boolean)

    @OneExecution
    fun changeQuantityState(isMinusEnabled: Boolean?, isPlusEnabled: Boolean)

    @OneExecution
    fun setCheckListener(product: Product)

    @OneExecution
    fun setImageFavorite(response: Int)

    @OneExecution
    fun showQuantity(quantity: Int)

    @OneExecution
    fun showAdditives(additiveList: List<Additive>)

    @OneExecution
    fun showCost(cost: Double, priceNoDiscount: Double?)

    @OneExecution
    fun showControlButton(enable: Boolean, resource: Int)

    @OneExecution
    fun showError(text: String)

    @OneExecution
    fun showSnackbar(text: String)

    @OneExecution
    fun onUpdatedProduct(isDeleted: Boolean, withDismiss: Boolean, refreshCostRequired: Boolean, count: Int)

}
