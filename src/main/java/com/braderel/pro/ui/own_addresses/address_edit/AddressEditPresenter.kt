/*
 * Drives the address edit screen. It loads the current profile and its city, then sends update or
 * delete requests for one of the client's own addresses. Each request shows a loading state, runs
 * the repository call on the IO dispatcher and switches to the UI dispatcher to report back. A
 * success calls onAddressUpdated, a warning shows a Warning state, and an error is sent to
 * Crashlytics before an Error state is shown. init must run before either request.
 */
package com.braderel.pro.ui.own_addresses.address_edit

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class AddressEditPresenter(private val context: Context,
                           private val tenantRepository: TenantRepository,
                           private val profileRepository: ProfileRepository,
                           private val IO: CoroutineDispatcher = Dispatchers.IO,
                           private val UI: CoroutineDispatcher = Dispatchers.Main) : MvpPresenter<AddressEditView>() {

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, so both
     * requests depend on init having run.
     */
    lateinit var profile: Profile
    /**
     * Stays null until init looks it up by the profile's cityId.
     */
    var city: City?=null

    fun init() {
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)
    }

    fun updateAddressRequest(address: Address, addressId: String) {
        viewState.showScreenState(ScreenState.Loading)
        // Both dispatchers can be swapped through the constructor; the repository call runs on IO
        // and every view call is wrapped in withContext(UI).
        presenterScope.launch(IO) {
            when (val result: RequestResult<ClientOwnAddressUpdateResponse> =
                tenantRepository.updateClientAddressRequest(profile, address, addressId)) {
                is RequestResult.Success -> withContext(UI) { viewState.onAddressUpdated() }
                is RequestResult.Warning -> withContext(UI) {
                    // ErrorUtils maps the warning info to a string resource id, which the context
                    // turns into the text shown.
                    val message: String = context.getString(
                        ErrorUtils.getErrorDescription(
                            result.info
                        )
                    )
                    viewState.showScreenState(ScreenState.Warning(message))
                }
                is RequestResult.Error -> withContext(UI) {
                    // The throwable is recorded before the message is built, so Crashlytics gets
                    // the full exception while the user sees only the mapped text.
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    val message: String = context.getString(ErrorUtils.getErrorDescription(result.throwable))
                    viewState.showScreenState(ScreenState.Error(message))
                }
            }
        }
    }

    /**
     * Follows the same flow and result mapping as the update, so a successful delete also ends in
     * onAddressUpdated.
     */
    fun deleteAddressRequest(addressId: String) {
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch(IO) {
            when (val result: RequestResult<ClientOwnAddressUpdateResponse> =
                tenantRepository.deleteClientOwnAddress(profile, addressId)) {
                is RequestResult.Success -> withContext(UI) { viewState.onAddressUpdated() }
                is RequestResult.Warning -> withContext(UI) {
                    val message: String = context.getString(
                        ErrorUtils.getErrorDescription(
                            result.info
                        )
                    )
                    viewState.showScreenState(ScreenState.Warning(message))
                }
                is RequestResult.Error -> withContext(UI) {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    val message: String = context.getString(ErrorUtils.getErrorDescription(result.throwable))
                    viewState.showScreenState(ScreenState.Error(message))
                }
            }
        }
    }
}
