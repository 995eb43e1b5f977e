/*
 * Loads the tenant's city list once, when the first view attaches, and writes a chosen city into
 * the stored profile. Both jobs run on the IO dispatcher and switch to the UI dispatcher only for
 * the view calls. presenterScope ties both jobs to the presenter's life.
 */
package com.braderel.pro.ui.choose_city

import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * Lists the tenant cities; the chosen one becomes the profile's city (id and currency), which the
 * callers read back through the profile.
 */
class ChooseCityPresenter(
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ChooseCityView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        presenterScope.launch(IO) {
            val cityList = tenantRepository.getTenantCityListAsync()
            withContext(UI) { viewState.showCityList(cityList) }
        }
    }

    fun selectCity(city: City) {
        // The profile is fetched first because setProfileCityData needs its id; the view is told
        // only after the write returns.
        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            profileRepository.setProfileCityData(profile.id, city.cityId, city.currency)
            withContext(UI) { viewState.onCitySelected() }
        }
    }
}
