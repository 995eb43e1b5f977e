package com.braderel.pro.ui.login

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.DetectCity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * Login host presenter: fills the profile's city from the device location before the phone is sent.
 */
class LoginPresenter(
    private val context: Context,
    private val repository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<LoginView>() {

    private var detectCity = DetectCity(emptyList())
    private var initJob: Job? = null

    /**
     * Loads the tenant cities that fillCity picks from.
     */
    fun init() {
        initJob = presenterScope.launch(IO) {
            detectCity = DetectCity(tenantRepository.getTenantCityListAsync())
        }
    }

    /**
     * The city containing location is stored in the profile. Without a location (or outside every
     * city) a profile that has no city yet gets the first tenant city.
     */
    fun fillCity(location: LatLng?) {
        presenterScope.launch(IO) {
            initJob?.join()
            if (detectCity.isCityListEmpty()) return@launch
            val profile = repository.getProfileAsync()
            val city = location?.let { detectCity.getCity(it) }
                ?: if (profile.cityId == "0") detectCity.getFirstCity() else null
            if (city != null) {
                repository.setProfileCityData(profile.id, city.cityId, city.currency)
                withContext(UI) { viewState.showScreenState(ScreenState.Success()) }
            }
        }
    }
}
