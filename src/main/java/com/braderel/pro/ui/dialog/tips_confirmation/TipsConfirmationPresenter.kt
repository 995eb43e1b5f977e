/*
 * Reads the current profile once, when the first view attaches, and sends it through the view
 * state. A view that attaches later gets the profile from the stored command instead of from a new
 * repository read.
 */
package com.braderel.pro.ui.dialog.tips_confirmation

import android.content.Context

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository

import moxy.MvpPresenter

class TipsConfirmationPresenter(val context: Context, private val profileRepository: ProfileRepository) : MvpPresenter<TipsConfirmationView>() {

    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
    }
}
