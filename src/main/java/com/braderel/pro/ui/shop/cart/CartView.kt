/*
 * Declares the calls the cart presenter makes on the cart screen, covering delivery types, prices,
 * button state, empty state and the cart and offer lists. Every method is @OneExecution, matching
 * the OneExecutionStateStrategy used by its state class, so each call is delivered to a view once.
 */
package com.braderel.pro.ui.shop.cart

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.other.DeliveryType
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface CartView : MvpView {
    @OneExecution
    fun initVars(typeList: List<Pair<Boolean, DeliveryType>>)

    @OneExecution
    fun configDeliveryTypeAdapter(
        isExceedsMinimumPrice: Boolean,
        minPrice: Double,
        addressIsInCity: Boolean,
        summaryCost: Double,
        buttonState: String?
    )

    @OneExecution
    fun updateProductList()

    @OneExecution
    fun showButtonState(buttonState: String?)

    @OneExecution
    fun showEmptyState()

    @OneExecution
    fun showFragmentState(isEmpty: Boolean)

    @OneExecution
    fun showCartPrice(priceFromDb: String?, totalPrice: String?, currency: String?)

    @OneExecution
    fun showDeliveryCost(cost: Double)

    @OneExecution
    fun showProductOfferList(offerList: List<IHasId>)

    @OneExecution
    fun showUpdatedCart(cartList: List<IHasId>)

}
