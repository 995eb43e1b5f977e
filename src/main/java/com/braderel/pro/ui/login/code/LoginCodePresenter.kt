/*
 * Runs a two-step phone login: sendPhone asks the backend to send an SMS code, and sendPassword
 * checks that code and copies the returned client data into the shared profile. After a successful
 * check, the profile is saved and a personal-account payment type is stored. Then, when the city
 * id is not "0", a balance request and an address-history request are started. Each of these sets
 * its completion flag and calls onPrepareFinish, which navigates only once both flags are true.
 * Repository calls run on the IO dispatcher, and view updates go through the UI dispatcher.
 */
package com.braderel.pro.ui.login.code

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.SendSmsPasswordNewResponse
import com.braderel.pro.data.network.response.tenant.auth.SendPhoneResponse
import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.state.ScreenState.Loading
import com.braderel.pro.data.state.ScreenState.Success
import com.braderel.pro.data.state.ScreenState.Warning
import com.braderel.pro.data.storage.mappers.AcceptProfileToProfileMapper
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * IO and UI default to Dispatchers.Default and Dispatchers.Main but can be passed in, so every
 * launch in this class uses whatever dispatchers the constructor received.
 */
class LoginCodePresenter(
    private val context: Context,
    internal val profileRepository: ProfileRepository,
    private val loginRepository: LoginRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val acceptedProfileToProfileMapper: AcceptProfileToProfileMapper,
    private val IO: CoroutineDispatcher = Dispatchers.Default,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<LoginCodeView>() {
    /**
     * onPrepareFinish leaves the screen only when isBalancesResponseCompleted and
     * isClientHistoryResponseCompleted are both true, so each post-login request must set its own
     * flag before calling it.
     */
    private var isClientHistoryResponseCompleted = false
    private var isBalancesResponseCompleted = false
    private var isTariffResponseCompleted = false
    /**
     * Every request reads this profile and sendPassword fills it in; being lateinit, it must be
     * set through onProfileUpdated before sendPhone or sendPassword, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun onProfileUpdated() {
        profile = profileRepository.getProfile()
    }

    fun sendPhone(phone: String) {
        showScreenState(Loading)
        presenterScope.launch(IO) {
            when (val response = loginRepository.sendPhoneRequest(phone, "Google", profile)) {
                is RequestResult.Success -> {
                    // A successful result is cast to SendPhoneResponse; result may be null, and
                    // then the wait time shown for code 22 falls back to 0.
                    val clientProfile = (response.data as SendPhoneResponse).result

                    // Codes 19 and 0 both count as sent, and 22 formats the wait message with
                    // waitSeconds (for example 45 gives that string with 45). Any other code maps
                    // info to a string resource.
                    when (response.data.code) {
                        19, 0 -> showScreenState(Success())
                        22 -> showScreenState(Warning(context.getString(R.string.error_cannot_send_sms, clientProfile?.waitSeconds ?: 0)))
                        else -> showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.data.info))))
                    }
                }
                is RequestResult.Warning -> showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.info))))
                is RequestResult.Error -> {
                    // The throwable is reported before the warning is shown, so only Error results
                    // reach error reporting, not Warning results.
                    ErrorUtils.reportException(response.throwable)
                    showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.throwable))))
                }
            }
        }
    }

    fun sendPassword(password: String) {
        showScreenState(Loading)
        presenterScope.launch(IO) {

            when (val response = loginRepository.sendPasswordFromSms(password, "Google", profile)) {
                is RequestResult.Success -> {
                    val clientProfileResponse = (response.data as SendSmsPasswordNewResponse).result

                    // The referral check comes before acceptResult is read, so this code ends the
                    // attempt even when the response would otherwise be accepted.
                    if (response.data.code == ErrorUtils.REFERRAL_CODE_ERROR) {
                        showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription("REFERRAL_CODE_ERROR")))) // внимательно проверить обработку !!!
                        return@launch
                    } else if (clientProfileResponse == null || clientProfileResponse.acceptResult != 1) {
                        // Clears the balance and tariff flags so that a failed attempt leaves the
                        // balance flag false until a later success or the city-"0" branch sets it
                        // again.
                        resetResponseCompletedVariables()
                        // An acceptResult of 0 shows the invalid SMS code text; a null response or
                        // any other value shows the text mapped from the response info.
                        val message = when (clientProfileResponse?.acceptResult) {
                            0 -> context.getString(ErrorUtils.getErrorDescription("SMS_CODE_INVALID"))
                            else -> context.getString(ErrorUtils.getErrorDescription((response.data as SendSmsPasswordNewResponse).info))
                        }
                        showScreenState(Warning(message))
                        return@launch
                    } else {
                        // When clientProfile is null, the copy is skipped, but the profile is
                        // still marked authorized and saved below.
                        clientProfileResponse.clientProfile?.let { clientProfile ->
                            val cacheClientProfile = acceptedProfileToProfileMapper.responseToCached(clientProfile)

                            profile.apply {
                                name = cacheClientProfile.name
                                birth = cacheClientProfile.birth
                                email = cacheClientProfile.email
                                surname = cacheClientProfile.surname
                                photo = cacheClientProfile.photo
                                clientId = cacheClientProfile.clientId
                                // A missing currency becomes "" and a missing value becomes 0.0,
                                // so balanceValue reads "0.0".
                                clientProfile.personalBalance?.let { balance ->
                                    balanceCurrency = balance.personalBalanceCurrency ?: ""
                                    balanceValue = (balance.personalBalanceValue ?: 0.00).toString()
                                }
                                // Only the first bonus entry is used, and bonusValue keeps its old
                                // value when the list is empty.
                                if (clientProfile.personalBonus.isNotEmpty()) {
                                    bonusValue = (clientProfile.personalBonus[0].bonusValue ?: 0.00).toString()
                                }
                                // bonusId becomes 0 when the response has no bonus system.
                                bonusId = clientProfileResponse.bonusSystem?.id ?: 0
                            }
                        }

                        profile.authorized = true
                        profile.paymentBonus = 0
                        // updateProfile starts a separate IO coroutine that is not awaited, so the
                        // code below runs while the save may still be in progress.
                        updateProfile(profile)


                        // The payment type pairs the phone with the fixed "PERSONAL_ACCOUNT" kind
                        // and the balance string set above.
                        val paymentType = PaymentType(
                            profile.phone,
                            "PERSONAL_ACCOUNT",
                            profile.balanceValue
                        )
                        profileRepository.insertPaymentType(paymentType)

                        AnalyticsHelper.pushEvent(context, "sign_up", mapOf("phone" to profile.phone))

                        // request user data only when the city id is not "0"
                        if (profile.cityId != "0") {
                            clientBalanceRequest()
                            getClientHistoryAddress(profile)
                        } else {
                            // With no city, both flags are set here, so the onPrepareFinish call
                            // below navigates at once.
                            isBalancesResponseCompleted = true
                            isClientHistoryResponseCompleted = true
                        }

                        // When the requests above were started, their flags are usually still
                        // false here, and their own completions call onPrepareFinish again.
                        withContext(UI) { onPrepareFinish() }
                    }
                }
                is RequestResult.Warning ->
                    showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.info))))
                is RequestResult.Error -> {
                    ErrorUtils.reportException(response.throwable)
                    showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.throwable))))
                }
            }
        }
    }

    /**
     * handleBalanceResult is awaited before the flag is set on UI, so navigation sees the
     * processed balance; Warning and Error results leave the flag false.
     */
    private fun clientBalanceRequest() = presenterScope.launch(IO) {
        val response = profileRepository.clientBalanceRequest(profile, null)
        when (response) {
            is RequestResult.Success -> {
                val handleBalanceResultJob = async {
                    profileRepository.handleBalanceResult(profile, null, response.data as ClientBalancesResponse)
                }
                handleBalanceResultJob.await()
                withContext(UI) {
                    isBalancesResponseCompleted = true
                    onPrepareFinish()
                }
            }
            is RequestResult.Warning ->
                showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.info))))
            is RequestResult.Error -> {
                ErrorUtils.reportException(response.throwable)
                showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(response.throwable))))
            }
        }
    }

    private fun getClientHistoryAddress(profile: Profile) {
        // Only onSuccess sets the history flag; onError shows a warning and leaves the flag false,
        // so the login screen stays open.
        tenantRepository.getClientHistoryAddress(profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
            }

            override fun onPostExecute() {
            }

            override fun onSuccess(items: List<Any>) {
                isClientHistoryResponseCompleted = true
                onPrepareFinish()
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }
        })
    }

    /**
     * This can be called up to three times per login, from sendPassword, the balance request and
     * the history callback, and it navigates only on a call that finds both flags true.
     */
    fun onPrepareFinish() {
        isTariffResponseCompleted = true
        if (isBalancesResponseCompleted  && isClientHistoryResponseCompleted ) {
            val requiredFields = getRequiredFieldList()

            val requiredName = requiredFields.contains("name")
            val requiredSurname = requiredFields.contains("last_name")
            val requiredEmail = requiredFields.contains("email")
            // True when any required field is empty. For example, with required fields name and
            // email, name "Ann" and email "" make it true.
            val isProfileWithoutData = !(
                    (profile.name.isNotEmpty() || !requiredName)
                            && (profile.surname.isNotEmpty() || !requiredSurname)
                            && (profile.email.isNotEmpty() || !requiredEmail))
            presenterScope.launch(UI) {
                when {
                    // Profile filling takes precedence, then a PREF_FIRST_SCREEN of "shop", and
                    // any other value goes to the taxi screen.
                    preferencesHelper.isPrefEnabled("REQUIRE_FILING_PROFILE") && isProfileWithoutData -> viewState.onAccept(LoginCodeFragment.ACTION_FILING_PROFILE)
                    preferencesHelper.getText("PREF_FIRST_SCREEN") == "shop" -> viewState.onAccept(R.id.action_nav_code_to_mainActivityProvider)
                    else -> viewState.onAccept(R.id.action_nav_code_to_mainActivityTaxi)
                }
            }
        }
    }

    /**
     * Drops the first and last characters and splits on commas without trimming: "[name,email]"
     * gives name and email, while "[]" gives one empty entry. An empty string throws and yields an
     * empty array.
     */
    private fun getRequiredFieldList(): Array<String> {
        return try {
            val text = preferencesHelper.getText("FILING_PROFILE_FIELDS")
            val stringRequiredFields = text.substring(1 until text.lastIndex)
            stringRequiredFields.split(',').toTypedArray()
        } catch (e: StringIndexOutOfBoundsException) {
            Array(0) {""}
        }
    }

    private fun resetResponseCompletedVariables() {
        isTariffResponseCompleted = false
        isBalancesResponseCompleted = false
    }

    /**
     * This also reassigns the shared profile field inside the coroutine before the repository save
     * runs.
     */
    fun updateProfile(profile: Profile) = presenterScope.launch(IO) {
        this@LoginCodePresenter.profile = profile
        profileRepository.updateProfileAsync(profile)
    }

    /**
     * Because it launches on UI, this can be called from IO coroutines, and the view update runs
     * later on the UI dispatcher.
     */
    fun showScreenState(screenState: ScreenState) = presenterScope.launch(UI) {
        viewState.showScreenState(screenState)
    }
}
