/*
 * Supplies the bonus sheet with the user's profile and with any bonus already saved on the
 * temporary order, and it saves the new choice. On first attach it reads both from repositories
 * and sends the profile first, then the saved value if there is one. setBonus updates the order
 * object and the repository by the order's id. If there is no temporary order, setBonus does
 * nothing.
 */
package com.braderel.pro.ui.dialog.bonus_selection

import android.content.Context
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class BonusSelectionPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<BonusSelectionView>() {

    lateinit var profile: Profile
    var order: Order? = null

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        order = orderRepository.getTempOrder()
        viewState.showProfile(profile)
        if ((order?.bonus?: "").isNotEmpty()) {
            // The bonus is stored as text. For example, "35.0" gives 35, and text that does not
            // parse gives 0.
            viewState.showSelectedValue((order?.bonus?.toDoubleOrNull() ?: 0.0).toInt())
        }
    }

    fun setBonus(bonusCount: Int) {
        order?.let {
            it.bonus = bonusCount.toString()
            orderRepository.setOrderBonus(it.id, bonusCount.toString())
        }
    }

}
