/*
 * Backs the settings screen: it loads the stored profile, saves profile and theme changes, and
 * switches the app to another tenant. getTenantCityRequest fetches the tenant's cities on the IO
 * dispatcher and sends each view update through the UI dispatcher. A non-empty city list replaces
 * the cached cities and saves the new credentials on the profile. It then clears the profile and
 * its payment, tariff and car model data, and fetches and caches tenant settings. init must run
 * first, because profile is lateinit and the other methods read it.
 */
package com.braderel.pro.ui.other.settings

import android.content.Context

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.tenant.CityListItem
import com.braderel.pro.data.network.response.tenant.SettingsResponse
import com.braderel.pro.data.network.response.tenant.TenantCityResult
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.TenantCityToCityMapper
import com.braderel.pro.data.storage.mappers.tenant.SettingsMapper
import com.braderel.pro.util.ErrorUtils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class SettingsPresenter(
    private val context: Context,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val preferencesHelper: PreferencesHelper,
    private val tenantCityToCityMapper: TenantCityToCityMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<SettingsView>() {

    /**
     * Reading this before init() throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init() {
        profile = profileRepository.getProfile()
        viewState.initVars()
    }

    fun updateProfile(profile: Profile) {
        profileRepository.updateProfile(profile)
        this.profile = profile
    }

    fun updateProfileTheme(theme: Int) {
        // Only the theme id is persisted, not the whole profile.
        profile.themeId = theme
        profileRepository.setProfileTheme(
            profile.id,
            theme
        )
    }

    fun getTenantCityRequest(tenantId: String, apiKey: String, appId: String) {
        // apply returns the same object, so form is profile itself and the new credentials are
        // already set on it when the request is sent.
        val form = profile.apply {
            this.tenantId = tenantId
            this.apiKey = apiKey
            this.appId = appId
        }
        presenterScope.launch(IO) {
            when (val result = tenantRepository.getTenantCity(form)) {
                is RequestResult.Success -> {
                    val tenantCityResult = result.data as TenantCityResult
                    val cityList = tenantCityResult.result.cityList ?: emptyList()
                    // A missing or empty list reports Success(0) and leaves the cached cities and
                    // stored profile unchanged.
                    if (cityList.isEmpty()) {
                        withContext(UI) {
                            viewState.showScreenState(ScreenState.Success(0))
                        }
                    } else {
                        // The old cities are deleted before the new ones are saved, so the cache
                        // holds only this tenant's cities.
                        tenantRepository.deleteCityList()
                        // Only pass the list on if every item is a CityListItem
                        @Suppress("UNCHECKED_CAST")
                        val listCityList: List<CityListItem>? =
                            if (cityList.all { it is CityListItem }) cityList as List<CityListItem> else null
                        // If even one of three items is not a CityListItem, an empty list is
                        // mapped and zero cities are saved.
                        val mappedCityList: List<City> =
                            tenantCityToCityMapper.responseToCachedList(listCityList ?: emptyList())
                        tenantRepository.saveCityList(mappedCityList)
                        profile.apply {
                            this.tenantId = tenantId
                            this.apiKey = apiKey
                            this.appId = appId
                        }
                        // The order is: save the profile, clear the stored data in logout, then
                        // request settings with the in-memory profile, which still holds the new
                        // credentials.
                        updateProfile(profile)
                        logout()
                        settingsRequest(profile)
                    }
                }
                is RequestResult.Warning -> {
                    withContext(UI) {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(ErrorUtils.getErrorDescription(result.info))
                            )
                        )
                    }
                }
                is RequestResult.Error -> {
                    // Errors are printed and reported to the view as a warning.
                    result.throwable.printStackTrace()
                    // When localizedMessage is null, toString() is shown instead.
                    withContext(UI) {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                result.throwable.localizedMessage ?: result.throwable.toString()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Caches settings only for a Success whose result.settings is non-null; every other outcome is
     * dropped without notifying the view.
     */
    private suspend fun settingsRequest(form: Profile) {
        when (val result = tenantRepository.getSettingsRequest(form)) {
            is RequestResult.Success -> {
                val settingsResponse = result.data as SettingsResponse
                settingsResponse.result?.settings?.let { settings ->
                    SettingsMapper(
                        preferencesHelper,
                        profileRepository,
                        tenantRepository
                    ).responseToCached(settings)
                }
            }
            else -> Unit
        }
    }

    /**
     * Runs on the caller's IO context and switches to UI only to report Success(1).
     */
    private suspend fun logout() {
        profileRepository.resetProfile(false)
        profileRepository.deletePaymentListAsync()
        tenantRepository.deleteTariffListAsync()
        tenantRepository.deleteCarModels()
        withContext(UI) {
            viewState.showScreenState(ScreenState.Success(1))
        }
    }

    /**
     * Reads the profile from the repository on every access, not the field, so it works before
     * init(); null when no city matches.
     */
    val currentCity: City?
        get() = tenantRepository.getCity(profileRepository.getProfile().cityId)

    /**
     * Counts the cities in the app configuration, not the cached city list.
     */
    val citiesCount: Int
        get() = tenantRepository.getAppConfiguration().cityList.size
}
