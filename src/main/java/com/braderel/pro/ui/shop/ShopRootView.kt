/*
 * Declares the calls the shop root presenter can make on its screen, from toolbar and bottom
 * button text to cart contents and screen state. Each method is marked @OneExecution, so its state
 * class keeps a call queued only until it has been delivered once.
 */
package com.braderel.pro.ui.shop

import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ShopRootView : MvpView {
    @OneExecution
    fun prepareFirstScreen()

    @OneExecution
    fun setToolbarText(title: String?)

    @OneExecution
    fun setBottomButtonText(text: String?)

    @OneExecution
    fun showReceivedCartItems(
        cartList: List<CartItem>,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        deliveryType: String?,
        discount: String?,
        comment: String?,
        removedData: List<Triple<Boolean, String, String>>,
        promoActive: String?
    )

    @OneExecution
    fun showState(state: String?)

    @OneExecution
    fun showStartDestination(destination: Int)

    @OneExecution
    fun showScreenState(state: ScreenState)

}
