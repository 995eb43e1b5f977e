/*
 * Holds the Profile for the date-selection dialog. It loads the profile from ProfileRepository
 * when the first view attaches, and updateProfile can replace it later. Because profile is
 * lateinit, reading it before either step throws.
 */
package com.braderel.pro.ui.dialog.date_selection

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class DateSelectionPresenter(
        private val context: Context,
        private val profileRepository: ProfileRepository,
        private val orderRepository: OrderRepository
) : MvpPresenter<DateSelectionView>() {
    lateinit var profile: Profile

    fun updateProfile(profile: Profile) {
        this.profile = profile
    }

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
    }
}
