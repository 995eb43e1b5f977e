/*
 * Loads the profile and builds the flat list for the filter dialog when the first view attaches.
 * It hands that list to the view state, which replays it to views that attach later, so the list
 * is not rebuilt for them.
 */
package com.braderel.pro.ui.dialog.product_filter

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import moxy.MvpPresenter

class ProductFilterPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<ProductFilterView>() {

    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()

        preparePropertyList()
    }

    private fun preparePropertyList() {
        val itemList = mutableListOf<IHasId>()
        val propertyList = shopRepository.getProductPropertyTypeList()
        // Each type with at least one property adds itself and then its properties, followed by a
        // divider unless it is last by index: A(a1, a2), B(none), C(c1) give [A, a1, a2, divider,
        // C, c1].
        propertyList.forEachIndexed { index, propertyType ->
            if (propertyType.propertyList.isNotEmpty()) {
                itemList.add(propertyType)
                itemList.addAll(propertyType.propertyList)
                if (index < propertyList.size - 1) {
                    itemList.add(ViewHolderFactory.Divider(2))
                }
            }
        }
        viewState.showPropertyList(itemList)
    }
}
