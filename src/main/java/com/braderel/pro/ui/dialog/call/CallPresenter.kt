/*
 * Loads the user's profile from ProfileRepository the first time a view attaches.
 */
package com.braderel.pro.ui.dialog.call

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class CallPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository
) : MvpPresenter<CallView>() {

    /**
     * This is lateinit, so reading it before onFirstViewAttach runs throws.
     */
    lateinit var profile : Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
    }

}
