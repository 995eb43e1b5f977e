/*
 * Shows the address if one is given, redraws the product list, and enables the bottom container
 * only when the tariff's cart holds items.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.base.BaseAddress

internal fun MainProviderPresenter.showAddressAndCart(address: BaseAddress?, deliveryType: String?) {
    address?.let {
        viewState.showAddress(it, deliveryType)
    }
    viewState.showProductList(sectionList, productList, false, false)
    val cartList = shopRepository.getCartList(order.tariffId)
    viewState.updateBottomContainer(cartList.isNotEmpty())
}
