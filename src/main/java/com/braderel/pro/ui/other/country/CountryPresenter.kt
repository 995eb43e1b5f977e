/*
 * Shows Loading on first attach, reads the profile and country list on the IO dispatcher, then
 * shows both on the UI dispatcher. updatePhoneCountryData writes the phone fields of the given
 * profile and sends onAction(true) once the write returns.
 */
package com.braderel.pro.ui.other.country

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * Loads the stored country list and the profile; saves the chosen country's phone data.
 */
class CountryPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<CountryView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // No other screen state is sent on this path; after Loading the view gets only showProfile
        // and showCountryList.
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            val countryList = profileRepository.getCountryList()
            withContext(UI) {
                viewState.showProfile(profile)
                viewState.showCountryList(countryList)
            }
        }
    }

    /**
     * Stores the phone mask, country name and code already written into profile.
     */
    fun updatePhoneCountryData(profile: Profile) {
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch(IO) {
            // Only id, phoneMask, country and countryCode are read from profile; other edits to it
            // are not saved here.
            profileRepository.setProfilePhoneAndCountryData(profile.id, profile.phoneMask, profile.country, profile.countryCode)
            // onAction(true) is sent only after the repository write has returned.
            withContext(UI) { viewState.onAction(true) }
        }
    }
}
