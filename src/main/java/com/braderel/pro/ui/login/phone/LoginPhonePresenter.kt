/*
 * Runs the phone-entry login step: it loads the stored profile off the main thread, sends the
 * entered phone to the login repository, and turns each result into a screen state or a move to
 * the code screen. refreshProfile, started by init, must finish before sendPhone or
 * updateProfilePhoneMask, since both read the lateinit profile. Every view call in this class is
 * switched to the UI dispatcher.
 */
package com.braderel.pro.ui.login.phone

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.tenant.auth.SendPhoneResponse
import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class LoginPhonePresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val loginRepository: LoginRepository,
    private val IO: CoroutineDispatcher = Dispatchers.Default,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) :
    MvpPresenter<LoginPhoneView>() {

    /**
     * Set by refreshProfile and updateProfile; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init() {
        refreshProfile(false, true)
    }

    fun getCountry(code: String): Country? {
        return profileRepository.getCountryByCode(code)
    }

    fun getCountryList(code: String): List<Country> {
        return profileRepository.getCountryListByCode(code)
    }

    fun updateProfilePhoneMask(phoneMask: String) {
        profileRepository.setProfilePhoneMask(profile.id, phoneMask)
    }

    fun sendPhone(phone: String) {
        // Loading is posted before the request starts, so the view shows it while the IO coroutine
        // runs.
        showScreenState(ScreenState.Loading)
        presenterScope.launch(IO) {
            val token = "Google"
            loginRepository.sendPhoneRequest(phone, token, profile).let {
                when (it) {
                    is RequestResult.Success -> {
                        // A missing result or waitSeconds gives 0, which navigate passes to the
                        // code screen as its timeout.
                        val wait = (it.data as SendPhoneResponse).result?.waitSeconds ?: 0
                        profile.phone = phone
                        profileRepository.setProfilePhone(profile.id, phone)
                        navigate(R.id.action_nav_phone_to_nav_code, wait)
                        showScreenState(ScreenState.Success())
                    }
                    is RequestResult.Warning -> {
                        val warning = ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(it.info)))
                        when (it.info) {
                            "YOU_CAN_NOT_SEND_SMS_YET" -> {
                                val response = (it.response as SendPhoneResponse?)
                                // When the server refuses a resend, the message shows 60 seconds
                                // if the response carries no wait.
                                val waitSecond = response?.result?.waitSeconds ?: 60
                                showScreenState(ScreenState.Warning(context.getString(R.string.error_cannot_send_sms, waitSecond)))
                            }
                            "EXCEEDED_SMS_LIMIT" -> {
                                // Over the SMS limit the phone is still saved and the user still
                                // moves to the code screen, with timeout 0, and the warning is
                                // shown as well.
                                profile.phone = phone
                                profileRepository.setProfilePhone(profile.id, phone)
                                navigate(R.id.action_nav_phone_to_nav_code)
                                showScreenState(warning)
                            }
                            "INTERNAL_ERROR", "METHOD_NOT_FOUND" -> showScreenState(
                                ScreenState.Error()
                            )
                            else -> showScreenState(warning)
                        }
                    }
                    is RequestResult.Error -> {
                        // Request failures are reported, then shown as a warning;
                        // ScreenState.Error comes only from INTERNAL_ERROR or METHOD_NOT_FOUND.
                        ErrorUtils.reportException(it.throwable)
                        showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(it.throwable))))
                    }
                }
            }
        }
    }

    fun refreshProfile(afterChangeCountry: Boolean, initialize: Boolean = false) {
        presenterScope.launch(IO) {
            profile = profileRepository.getProfileAsync()
            // The profile is read on IO, then shown on UI; with initialize true the view's init
            // runs after the profile is shown.
            withContext(UI) {
                viewState.showProfile(profile)
                if (initialize) viewState.init()
                if (afterChangeCountry) viewState.updatePhoneValues()
            }
        }
    }

    fun updateProfile(profile: Profile) = presenterScope.launch(IO) {
        // The field is replaced before the repository write, so later sendPhone calls use this
        // profile.
        this@LoginPhonePresenter.profile = profile
        profileRepository.updateProfileAsync(profile)
    }

    fun showScreenState(screenState: ScreenState) = presenterScope.launch(UI) {
        viewState.showScreenState(screenState)
    }

    fun navigate(action: Int, timeout: Int? = null) = presenterScope.launch(UI) {
        // A null timeout reaches the view as 0.
        viewState.onAccept(action, timeout ?: 0)
    }

}
