/*
 * Connects the address selection dialog's callbacks to the activity's presenter for one tariff.
 * Selected points are handled by concrete type: user addresses either open an autocomplete dialog
 * or go to handleSelectedAddress, while provider addresses are set directly.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog

internal class MainProviderAddressUpdatedListener(
    private val activity: MainProviderActivity,
    private val tariffId: String
) : AddressShopSelectionDialog.OnAddressUpdatedListener {

    override fun cartListIsEmpty(): Boolean {
        return activity.presenter.getCartList(tariffId).isEmpty()
    }

    /**
     * The order's stored delivery type is used here because this callback receives only the point.
     */
    override fun checkProductRemainders(address: Point): Boolean {
        return activity.presenter.checkRemaindersAvailable(
            activity.presenter.getNewAddressId(
                address,
                activity.presenter.order.deliveryType
            )
        )
    }

    override fun onAddressSelected(address: Point, deliveryType: String) {
        // Points that are neither Address nor ProviderAddress are ignored.
        if (address is Address) {
            // Placeholder addresses need the user to pick a real location first
            if (address.useType == "FAKE" || address.useType == "SELECT_ON_THE_MAP") {
                activity.openAutocompleteDialog(address as BaseAddress)
            } else {
                activity.presenter.handleSelectedAddress(
                    address,
                    activity.presenter.getNewAddressId(address, deliveryType),
                    false
                )
            }
        } else if (address is ProviderAddress) {
            // The last argument is true when remainders are unavailable at the provider address's
            // own id; unlike the Address branch, no new id is derived.
            activity.presenter.setAddress(
                address as BaseAddress,
                deliveryType,
                !activity.presenter.checkRemaindersAvailable(address.addressId)
            )
        }
    }
}
