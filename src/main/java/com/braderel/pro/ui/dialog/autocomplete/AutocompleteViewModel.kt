/*
 * Feeds an address-picker screen with a list of addresses and a screen state through LiveData,
 * running all requests on the IO dispatcher. `init` posts the profile, then either runs a text
 * autocomplete or builds the default list. The default list combines three one-shot flows (saved,
 * history and reverse-geocoded addresses), and both list paths can prepend "CURRENT" and
 * "SELECT_ON_THE_MAP" entries. `autocompleteJob` is shared by `requestAddressForText` and
 * `fetchAddressList`, so starting either cancels whichever of them is pending. The autocomplete
 * started directly from `init` is not stored there. Each request rereads the profile from
 * `ProfileRepository`.
 */
package com.braderel.pro.ui.dialog.autocomplete

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestGeoResult
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Work is launched on `IO` rather than the main thread, so every LiveData update uses `postValue`.
 */
class AutocompleteViewModel(
    private val geoRepository: GeoRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    /**
     * Holds the most recent debounced autocomplete or list-building coroutine; it is cancelled
     * before being replaced so that at most one of them is pending.
     */
    private var autocompleteJob: Job? = null

    private val _screenStateLiveData = MutableLiveData<ScreenState>()
    val screenState: LiveData<ScreenState> = _screenStateLiveData

    private val mAddressList = MutableLiveData<List<Address>>()
    val addresses: LiveData<List<Address>> = mAddressList

    private val _profile = MutableLiveData<Profile>()
    val profile: LiveData<Profile> = _profile

    /**
     * A non-empty `label` goes straight to autocomplete with no debounce; an empty one loads the
     * default list, which sets its own Loading state.
     */
    fun init(label: String, isGps: Boolean, location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        viewModelScope.launch(IO) {
            _profile.postValue(profileRepository.getProfileAsync())

            if (label.isNotEmpty()) {
                autocompleteAddressListRequest(label, location, withCurrentLocation, withMapSelection)
            } else {
                fetchAddressList(location, withCurrentLocation, withMapSelection)
            }
        }
    }

    fun requestAddressForText(text: String, location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        // Typing "ab" and then "abc" within 500 ms cancels the first coroutine during its delay,
        // so only "abc" reaches the geo request.
        autocompleteJob?.cancel()

        autocompleteJob = viewModelScope.launch(IO) {
            // Debounce input before requesting suggestions
            delay(500)
            autocompleteAddressListRequest(text, location, withCurrentLocation, withMapSelection)
        }
    }

    fun fetchAddressList(location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        // Posted from the caller's thread before the coroutine starts, so Loading is queued ahead
        // of the later Success.
        _screenStateLiveData.postValue(ScreenState.Loading)

        autocompleteJob?.cancel()

        autocompleteJob = viewModelScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            val addressList = ArrayList<Address>()

            if (profile.authorized) {
                // `combine` runs the transform only after every flow has emitted once, and each
                // flow here emits at most once. The list is therefore filled once, in the order
                // saved, history, reverse. If a tenant request returns PasswordError, that flow
                // completes without emitting, and none of the three lists is added.
                val result = combine(
                    clientAddressListRequest(),
                    historyAddressListRequest(),
                    reverseAddressRequest(location)
                ) { savedAddresses, historyAddresses, geoAddresses ->
                    addressList.addAll(savedAddresses + historyAddresses + geoAddresses)
                }

                // The flows are cold; this empty `collect` is what runs the three requests, and it
                // suspends until all of them finish.
                result.collect()
            }

            // Both specials are inserted at index 0, map selection first. The final order is
            // CURRENT, SELECT_ON_THE_MAP, then the server addresses. An unauthorized profile gets
            // only these entries.
            if (withMapSelection)
                addressList.add(0, Address(true, "SELECT_ON_THE_MAP"))

            if (withCurrentLocation)
                addressList.add(0, Address(true, "CURRENT"))

            // Here Success is posted before the list, the reverse of the autocomplete path's
            // order.
            _screenStateLiveData.postValue(ScreenState.Success())
            mAddressList.postValue(addressList)
        }
    }

    /**
     * Emits exactly one list: mapped reverse-geocoding results tagged "REVERSE", or an empty list
     * on error. Emitting on error lets `combine` still proceed. The "3" argument is passed to the
     * repository unchanged.
     */
    private suspend fun reverseAddressRequest(hasDefaultCoords: LatLng) = flow {
        val profile = profileRepository.getProfileAsync()

        when (val reverseGeoError = geoRepository.reverseRequest(profile, hasDefaultCoords, "3")) {
            is RequestGeoResult.Success -> {
                val reverseAddressList = ArrayList<Address>()

                reverseGeoError.data.results.forEach { reverseAddress ->
                    reverseAddressToAddressMapper.responseToCached(reverseAddress.address).apply {
                        this.useType = "REVERSE"
                        this.refinement = reverseAddress.type

                        reverseAddressList.add(this)
                    }
                }

                // Sorted ascending by whatever `position` the mapper assigned.
                emit(reverseAddressList.sortedBy { it.position })
            } is RequestGeoResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(reverseGeoError.throwable)

                emit(emptyList())
            }
        }
    }

    /**
     * Emits history addresses tagged "HISTORY", skipping entries with no address. Warning and
     * Error emit an empty list; PasswordError emits nothing.
     */
    private suspend fun historyAddressListRequest() = flow {
        val profile = profileRepository.getProfileAsync()

        when (val responseRestaurantError = tenantRepository.historyAddressRequest(profile)) {
            is RequestResult.Success -> {
                val historyAddressList = ArrayList<Address>()

                responseRestaurantError.data.result.forEach {
                    val address = it.address

                    if (address == null) return@forEach

                    reverseAddressToAddressMapper.responseToCached(address).apply {
                        this.type = this.type

                        this.useType = "HISTORY"
                        // The hash is computed after `useType` is set, so it sees the finished
                        // object.
                        this.hash = BusinessUtils.addressHashString(this)
                        historyAddressList.add(this)
                    }
                }

                emit(historyAddressList)
            }
            is RequestResult.Warning -> {
                emit(emptyList())
            }
            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(responseRestaurantError.throwable)

                emit(emptyList())
            }
            is RequestResult.PasswordError -> { }
        }
    }

    /**
     * Emits the favourite addresses tagged "SAVED", keeping each entry's own type and id as
     * `orderId`. Failures are handled the same way as in the history request.
     */
    private suspend fun clientAddressListRequest() = flow {
        val profile = profileRepository.getProfileAsync()

        when (val responseRestaurantError = tenantRepository.favoriteAddressRequest(profile)) {
            is RequestResult.Success -> {
                val savedAddresses = ArrayList<Address>()

                responseRestaurantError.data.result.forEach {
                    reverseAddressToAddressMapper.responseToCached(it.address).apply {
                        this.type = it.type
                        this.useType = "SAVED"
                        this.orderId = it.id

                        // The position ranks by type: "home" is 0, "work" is 1, and any other
                        // type, such as "gym", is 2. The list itself is not sorted here.
                        this.position = when (this.type) {
                            "home" -> 0
                            "work" -> 1
                            else -> 2
                        }

                        this.hash = BusinessUtils.addressHashString(this)
                        savedAddresses.add(this)
                    }
                }

                emit(savedAddresses)
            }
            is RequestResult.Warning -> {
                emit(emptyList())
            }
            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(responseRestaurantError.throwable)

                emit(emptyList())
            }
            is RequestResult.PasswordError -> { }
        }
    }

    /**
     * Unlike the default list, this path posts its own state and list directly and does not check
     * whether the profile is authorized. Results with a null address are skipped.
     */
    private suspend fun autocompleteAddressListRequest(autocompleteText: String, hasDefaultCoords: LatLng, showCurrent: Boolean, showMap: Boolean) {
        val profile = profileRepository.getProfileAsync()

        when (val reverseGeoError = geoRepository.autocompleteRequest(profile, hasDefaultCoords, autocompleteText)) {
            is RequestGeoResult.Success -> {
                val autocompleteAddressList = ArrayList<Address>()

                reverseGeoError.data.results.forEach { autocompleteAddress ->
                    val address = autocompleteAddress.address

                    if (address == null) return@forEach

                    reverseAddressToAddressMapper.responseToCached(address).apply {
                        // A missing type becomes an empty string and is copied to `type`,
                        // `reverseType` and `refinement` alike.
                        val addressType = autocompleteAddress.type ?: ""
                        this.type = addressType
                        this.reverseType = addressType
                        this.refinement = addressType

                        autocompleteAddressList.add(this)
                    }
                }

                // Same prepend order as `fetchAddressList`: CURRENT first, then SELECT_ON_THE_MAP.
                if (showMap) {
                    autocompleteAddressList.add(0, Address(true, "SELECT_ON_THE_MAP"))
                }

                if (showCurrent) {
                    autocompleteAddressList.add(0, Address(true, "CURRENT"))
                }

                mAddressList.postValue(autocompleteAddressList)
                _screenStateLiveData.postValue(ScreenState.Success())
            }
            is RequestGeoResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(reverseGeoError.throwable)

                // On error only the state changes, so the previously posted address list stays
                // visible.
                _screenStateLiveData.postValue(ScreenState.Error())
            }
        }
    }
}
