/*
 * Drives the profile screen: it loads the stored profile, refreshes it from the server, sends
 * edits with an optional photo, deletes the account and prepares logout. Network calls run in
 * presenterScope on the IO dispatcher, and view calls made from those coroutines are wrapped in
 * withContext(UI). The profile property holds the current profile that these calls share, so init
 * must run first. Server results split into Success, Warning and Error branches, and the refresh
 * and update requests also record Error in Crashlytics.
 */
package com.braderel.pro.ui.profile

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.profile.ProfileMapperData
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.util.ErrorUtils
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * IO and UI default to Dispatchers.IO and Dispatchers.Main and can be replaced through the
 * constructor.
 */
class ProfilePresenter(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val clientProfileMapper: ClientProfileToProfileMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ProfileView>() {
    /**
     * Set by init and replaced by the refresh and update requests; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    /**
     * Loads the stored profile on the caller's thread and shows it; deleteProfile and
     * clientProfileRequest read profile, so this must run before them.
     */
    fun init() {
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
    }

    fun deleteProfile() {
        presenterScope.launch(IO) {
            val result = profileRepository.deleteAccount(profile)
            if (result is RequestResult.Success) {
                // Local cleanup happens only after the server reports Success.
                clearProfileFields()
                // The payment list and car model deletions run in a separate coroutine, so the
                // view event below does not wait for them.
                presenterScope.launch {
                    profileRepository.deletePaymentListAsync()
                    tenantRepository.deleteCarModels()
                }
                // Forwards the value from the response body rather than a fixed true.
                withContext(UI) { viewState.deleteAccountEvent(result.data.result) }

            } else if (result is RequestResult.Warning) {
                // Warning and Error both report false to the view, with no message and no
                // Crashlytics record.
                withContext(UI) { viewState.deleteAccountEvent(false) }

            } else if (result is RequestResult.Error) {
                withContext(UI) { viewState.deleteAccountEvent(false) }
            }
        }
    }

    fun clientProfileRequest() {
        presenterScope.launch(IO) {
            val result = profileRepository.getProfileRequest(profile)

            if (result is RequestResult.Success) {
                // When the response has no client profile, nothing is merged and the unchanged
                // profile is shown again.
                result.data.result?.clientProfile?.let {
                    // The mapper combines the existing profile with the server data; the result
                    // becomes the presenter's profile and is saved.
                    profile = clientProfileMapper.responseToCached(ProfileMapperData(profile, it))
                    profileRepository.updateProfileAsync(profile)
                }

                withContext(UI) {
                    viewState.showProfile(profile)
                }
                // Returns here so the Warning and Error checks below are skipped.
                return@launch
            }

            if (result is RequestResult.Warning) {
                withContext(UI) {
                    // ErrorUtils turns the warning info into a string resource id for the message.
                    val message = context.getString(ErrorUtils.getErrorDescription(result.info))
                    viewState.showScreenState(ScreenState.Warning(message))
                }
            }

            if (result is RequestResult.Error) {
                withContext(UI) {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    val message = context.getString(ErrorUtils.getErrorDescription(result.throwable))
                    viewState.showScreenState(ScreenState.Error(message))
                }
            }
        }
    }

    /**
     * Called on the UI dispatcher: replaces the field, shows the profile, saves it and reports
     * success.
     */
    private fun updateProfile(profile: Profile) {
        this.profile = profile
        viewState.showProfile(profile)
        profileRepository.updateProfile(profile)
        viewState.showScreenState(ScreenState.Success())
    }

    /**
     * The profile parameter shadows the field, so the request and the mapper input use the
     * argument.
     */
    fun updateProfileRequest(profile: Profile, photo: File?) {
        presenterScope.launch(IO) {
            val result = orderRepository.updateProfileRequest(profile, photo)

            if (result is RequestResult.Success) {
                val clientProfile = result.data.result?.clientProfile
                // Either condition counts as failure: for example, a null result gives null == 0,
                // which is false, but the null client profile still leads here.
                if (result.data.result?.updateResult == 0 || clientProfile == null) {
                    withContext(UI) { viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error))) }
                } else {
                    // this@ProfilePresenter is needed to assign the field, since profile alone
                    // names the parameter here.
                    this@ProfilePresenter.profile = clientProfileMapper.responseToCached(
                        ProfileMapperData(profile, clientProfile))
                    profileRepository.updateProfileAsync(profile)

                    withContext(UI) {
                        // updateProfile also saves the merged profile through
                        // profileRepository.updateProfile.
                        updateProfile(this@ProfilePresenter.profile)
                        viewState.showScreenState(ScreenState.Success())
                    }
                }

            } else if (result is RequestResult.Warning) {
                withContext(UI) {
                    val message = context.getString(ErrorUtils.getErrorDescription(result.info))
                    viewState.showScreenState(ScreenState.Warning(message))
                }

            } else if (result is RequestResult.Error) {
                withContext(UI) {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    val message = context.getString(ErrorUtils.getErrorDescription(result.throwable))
                    viewState.showScreenState(ScreenState.Error(message))
                }
            }
        }
    }

    /**
     * Clears local profile, payment and car model data, then signals the view without waiting for
     * the launched deletions.
     */
    fun prepareLogout() {
        clearProfileFields()
        presenterScope.launch {
            profileRepository.deletePaymentListAsync()
            tenantRepository.deleteCarModels()
        }
        viewState.logoutDoneEvent()
    }

    private fun clearProfileFields() {
        // Resets the profile returned by the repository, which is not necessarily the profile
        // field.
        val profile = profileRepository.getProfile()
        profile.clientId = ""
        profile.name = ""
        profile.surname = ""
        profile.patronymic = ""
        profile.birth = ""
        profile.gender = ""
        profile.photo = ""
        profile.email = ""
        profile.phone = ""
        profile.phoneMask = ""
        profile.country = ""
        profile.countryCode = ""
        profile.balanceValue = ""
        profile.balanceCurrency = ""
        // Not every field is emptied: bonus, client type, payment type, colour and the numeric
        // fields get fixed defaults.
        profile.bonusValue = "0.00"
        profile.clientType = "base"
        profile.paymentType = "CASH"
        profile.authorized = false
        profile.colorID = 2132082705L
        profile.paymentBonus = 0
        profile.bonusUdsState = 0
        profile.calendar = 0
        // Writes the reset profile back through the repository.
        profileRepository.updateProfile(profile)
    }
}
