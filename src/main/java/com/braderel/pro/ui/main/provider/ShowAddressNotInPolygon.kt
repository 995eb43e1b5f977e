/*
 * Builds the popup shown when an address falls outside the delivery polygon, using the address's
 * own message in place of the default string when it has one.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.R
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.shop.address.ProviderAddress

/**
 * Расширение класса MainProviderPresenter, содержащее функцию showAddressNotInPolygon.
 */
internal fun MainProviderPresenter.showAddressNotInPolygon(address: BaseAddress) {
    val warnPopupMessage: String = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
    var message: String = warnPopupMessage
    (address as ProviderAddress).disabledAddressMessage?.let {
        if (it.isNotEmpty()) {
            message = it
        }
    }
    viewState.showPopup(message)
}
