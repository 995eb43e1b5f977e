/*
 * Loads and creates a client's saved addresses for the own-addresses screen and reports progress
 * to OwnAddressView through Moxy's viewState. init must run first, because every request passes
 * its profile to TenantRepository. Network calls run on IO inside presenterScope, and view updates
 * switch to UI. A successful create reloads the list through favoriteAddressRequest, which
 * rebuilds addressList with home and work slots first.
 */
package com.braderel.pro.ui.own_addresses

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * IO and UI default to Dispatchers.IO and Dispatchers.Main, but callers can pass other
 * dispatchers.
 */
class OwnAddressPresenter(
    private val context: Context,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main,
) : MvpPresenter<OwnAddressView>() {

    /**
     * Only init sets this. Reading it earlier throws UninitializedPropertyAccessException, so init
     * must come before either request method.
     */
    lateinit var profile : Profile
    var city: City? = null
    var addressList = mutableListOf<Address>()

    fun init(){
        profile = profileRepository.getProfile()
        // getCity takes the profile's cityId, so profile must be assigned first.
        city = tenantRepository.getCity(profile.cityId)
    }

    /**
     * The returned Job can finish before the list arrives, because favoriteAddressRequest does the
     * request in a coroutine it launches separately.
     */
    fun getClientOwnAddresses() = presenterScope.launch(IO) {
        favoriteAddressRequest()
    }

    fun createClientAddressRequest(address: Address) {
        // On success, favoriteAddressRequest shows Loading again while the list reloads.
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch(IO) {
            when (val createAddressResult = tenantRepository.createClientOwnAddress(profile, address)) {
                is RequestResult.Success -> {
                    favoriteAddressRequest()
                }
                is RequestResult.Error -> {
                    // The throwable is recorded in Crashlytics, mapped by ErrorUtils to a string
                    // resource, and resolved with context.getString for the view.
                    withContext(UI) {
                        FirebaseCrashlytics.getInstance().recordException(createAddressResult.throwable)
                        viewState.showScreenState(ScreenState.Error(
                            context.getString(
                                ErrorUtils.getErrorDescription(
                                    createAddressResult.throwable
                                )
                            )
                        ))
                    }
                }
                is RequestResult.Warning -> {
                    // A warning carries info instead of a throwable, and it is not reported to
                    // Crashlytics.
                    withContext(UI) {
                        viewState.showScreenState(ScreenState.Warning(context.getString(
                            ErrorUtils.getErrorDescription(
                                createAddressResult.info
                            )
                        )))
                    }
                }
            }
        }
    }

    private suspend fun favoriteAddressRequest(){
        withContext(UI) {
            viewState.showScreenState(ScreenState.Loading)
        }
        // Because the request runs in a new presenterScope coroutine, this suspend function
        // returns right after showing Loading.
        presenterScope.launch(IO) {
            when (val clientAddressesResponse = tenantRepository.favoriteAddressRequest(profile)) {
                is RequestResult.Success -> {
                    var hasWork = false
                    var hasHome = false

                    val finalAddressList = mutableListOf<Address>()

                    // Each server entry becomes a cached Address marked with its type, the SAVED
                    // use type and the entry id as orderId.
                    clientAddressesResponse.data.result.forEach {
                        val cachedAddress = reverseAddressToAddressMapper.responseToCached(it.address)
                        cachedAddress.type = it.type
                        cachedAddress.useType = "SAVED"
                        cachedAddress.orderId = it.id

                        // Home gets position 0, work gets 1 and any other type gets 2. Several
                        // entries of one type share a position.
                        when(cachedAddress.type){
                            "home" -> {
                                hasHome = true
                                cachedAddress.position = 0
                            }
                            "work" -> {
                                hasWork = true
                                cachedAddress.position = 1
                            }
                            else -> {
                                cachedAddress.position = 2
                            }
                        }

                        // The hash is computed after every field above is set, so it sees their
                        // final values.
                        cachedAddress.hash = BusinessUtils.addressHashString(cachedAddress)
                        finalAddressList.add(cachedAddress)
                    }

                    // Placeholder entries keep the home and work slots present in the list
                    if(!hasHome) {
                        val tempAddress = Address("FAKE", "home")
                        tempAddress.position = 0
                        finalAddressList.add(0, tempAddress)
                    }

                    // Index 1 is always in range here, since the list already holds a home entry.
                    // An empty result becomes [home, work].
                    if(!hasWork) {
                        val tempAddress = Address("FAKE", "work")
                        tempAddress.position = 1
                        finalAddressList.add(1, tempAddress)
                    }

                    // sortedBy is stable, so equal positions keep server order. For example,
                    // [other A, work B] gets a home placeholder, becoming [home, A, B], and then
                    // sorts to [home, B, A].
                    addressList =  finalAddressList.sortedBy { it.position }.toMutableList()

                    withContext(UI) {
                        // addressList is assigned before this switch, so the view is told to show
                        // the list only once it is in place.
                        viewState.showAddressList()
                        viewState.showScreenState(ScreenState.Success())
                    }
                }
                is RequestResult.Error -> {
                    withContext(UI) {
                        FirebaseCrashlytics.getInstance().recordException(clientAddressesResponse.throwable)
                        viewState.showScreenState(ScreenState.Error(
                            context.getString(
                                ErrorUtils.getErrorDescription(
                                    clientAddressesResponse.throwable
                                )
                            )
                        ))
                    }
                }
                is RequestResult.Warning -> {
                    withContext(UI) {
                        viewState.showScreenState(ScreenState.Warning(context.getString(
                            ErrorUtils.getErrorDescription(
                                clientAddressesResponse.info
                            )
                        )))
                    }
                }
            }
        }
    }
}
