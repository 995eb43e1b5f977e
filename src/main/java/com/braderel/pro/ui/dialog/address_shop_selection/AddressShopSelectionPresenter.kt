/*
 * Works out which delivery types the dialog should show. init must run first: it stores the
 * arguments and loads the temporary order and the profile from their repositories. It then splits
 * each provider address's deliveryType string with CollectionHelper and merges the results.
 * Without a provider the list is just "delivery". Only the distinct types reach the view.
 */
package com.braderel.pro.ui.dialog.address_shop_selection

import android.content.Context
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.util.CollectionHelper
import moxy.InjectViewState
import moxy.MvpPresenter

@InjectViewState
class AddressShopSelectionPresenter(
    val context: Context,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository
) : MvpPresenter<AddressShopSelectionView>() {

    private var provider: Provider? = null
    private var summaryCost: Double = 0.0
    private var order: Order? = null
    private var isOnCheckoutScreenCalled: Boolean = false
    /**
     * This is assigned only in init, so reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init(provider: Provider?, summaryCost: Double, isOnCheckoutScreenCalled: Boolean) {
        this.provider = provider
        this.summaryCost = summaryCost
        this.order = orderRepository.getTempOrder()
        this.profile = profileRepository.getProfile()
        this.isOnCheckoutScreenCalled = isOnCheckoutScreenCalled

        val deliveryTypeList = mutableListOf<String>()

        provider?.let {
            shopRepository.getProviderAddressList(it.providerId).forEach { providerAddress ->
                deliveryTypeList.addAll(CollectionHelper.convertStringToList(providerAddress.deliveryType))
            }
        } ?: run {
            deliveryTypeList.add("delivery")
        }

        // distinct keeps first-seen order. For example, addresses yielding [a, b] and [b] produce
        // [a, b], so each type gets one tab.
        viewState.showFragmentList(deliveryTypeList.distinct())
    }
}
