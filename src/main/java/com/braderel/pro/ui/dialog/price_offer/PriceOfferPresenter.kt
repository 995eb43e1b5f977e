/*
 * Loads the user profile for the price dialog and sends it to the view, and gives the dialog the
 * currency symbol for that profile's balance currency.
 */
package com.braderel.pro.ui.dialog.price_offer

import android.content.Context

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.util.business.BusinessUtils

import moxy.MvpPresenter

class PriceOfferPresenter(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository
) : MvpPresenter<PriceOfferView>() {

    lateinit var profile: Profile

    /**
     * The symbol is computed once, on first access, from the profile loaded by init. Reading it
     * before init throws, and later reloads of the profile do not change it.
     */
    val currency: String by lazy { BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency) }

    fun init() {
        profile = profileRepository.getProfile()
        viewState.init(profile)
    }
}
