/*
 * On first view attach, the presenter loads the profile from the repository and sends it to the
 * view, so the dialog's totals show that profile's currency.
 */
package com.braderel.pro.ui.dialog.quantity_selection

import android.content.Context

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository

import moxy.MvpPresenter

class QuantitySelectionPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository
) : MvpPresenter<QuantitySelectionView>() {

    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()

        viewState.showProfile(profile)
    }
}
