/*
 * Runs the splash-screen startup sequence. `init` prepares local preferences and the stored
 * profile, refreshes the profile from the server when the user is authorized, and then calls
 * `startRequests`. `startRequests` clears shop data and loads the tenant city list and then the
 * settings on the IO dispatcher, reporting warnings and errors to the view on the UI dispatcher.
 * Each successful load calls `checkDataIsLoaded`, which sends the push token once cities are saved
 * and opens the next screen once both loads are done. `prepareNextActivity` then picks the login,
 * profile or main screen. The shared `profile` field is set by `init`, and `startRequests`
 * requires it.
 */
package com.braderel.pro.ui.splash

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.ClientProfileResponse
import com.braderel.pro.data.network.response.tenant.CityListItem
import com.braderel.pro.data.network.response.tenant.SettingsResponse
import com.braderel.pro.data.network.response.tenant.TenantCityResult
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.TenantCityToCityMapper
import com.braderel.pro.data.storage.mappers.tenant.SettingsMapper
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.other.filling_profile.ProfileFillingActivity
import com.braderel.pro.ui.profile.ProfileActivity
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.business.BusinessUtils
import java.util.Objects
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * `IO` and `UI` are used by `startRequests`, `checkDataIsLoaded` and `onOldVersionException`.
 * `init`, `updatePushTokenRequest`, `clearShopData` and `getClientBalance` launch on
 * `Dispatchers.IO` directly.
 */
class SplashPresenter(
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val preferencesHelper: PreferencesHelper,
    private val tenantCityToCityMapper: TenantCityToCityMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main) :
        MvpPresenter<SplashView>() {

    /**
     * Null until `init` loads or resets it; every later step reads and mutates this same object.
     */
    var profile: Profile? = null

    /**
     * Holds the result of the city-list save transaction. Besides gating the next screen, it
     * decides whether the push token is sent.
     */
    var cityListIsSaved = false
    /**
     * Set to true on any successful settings response, even one whose result carries no settings
     * object.
     */
    private var settingsIsLoaded = false

    var tokenIsSaved = false


    fun init() {


        // All steps run in order inside one coroutine, so `startRequests` is invoked from this
        // background coroutine and not from the caller's thread.
        presenterScope.launch(Dispatchers.IO) {

            // Migrate the old "token sent" flag to the new key
            if (!preferencesHelper.isPrefEnabled("is_token_received")){
                val oldValue = preferencesHelper.getBoolean("is_token_send")
                preferencesHelper.setPref("is_token_received", oldValue)
                preferencesHelper.removeKey("is_token_send")
            }

            // The device UUID is generated once and kept under "android_uuid". The flag stops
            // later launches from replacing it, and `updatePushTokenRequest` sends that stored
            // value.
            if (!preferencesHelper.isPrefEnabled("is_uuid_saved")) {

                preferencesHelper.saveText("android_uuid", UUID.randomUUID().toString())
                preferencesHelper.setPref("is_uuid_saved", true)
            }

            // If neither a stored nor a reset profile is available, the coroutine ends here and
            // `startRequests` never runs.
            profile = profileRepository.getProfileInitial() ?: profileRepository.resetProfile(true)

            // The local copy refers to the same object as the property, so the edits below are
            // visible through `this.profile` too.
            val profile = profile ?: return@launch


            if (!profileRepository.countryListIsSaved()) {
                profileRepository.saveCountryList()
            }
            orderRepository.clearObsoleteOrders()

            // The in-memory edits from here on are saved only where `updateProfileAsync` runs. An
            // unauthorized profile is always saved; an authorized one is saved only when the
            // server returns a client profile.
            setUpPaymentType()

            // A profile without a phone is treated as unauthorized, so it takes the branch below
            // and skips the server profile request.
            if (profile.phone.isEmpty())
                profile.authorized = false

            profile.themeId = R.style.AppThemeDef

            // Fall back to the default credentials when any of them is missing
            if (profile.apiKey.isEmpty() || profile.appId.isEmpty() || profile.tenantId.isEmpty()) {
                profile.apiKey = "YOUR_API_KEY"
                profile.appId = "YOUR_APP_ID"
                profile.tenantId = "YOUR_TENANT_ID"
            }


            // Ensures the payment list holds at least the "CASH" entry that `setUpPaymentType`
            // falls back to.
            checkPaymentList()

            if (!profile.authorized) {
                profileRepository.updateProfileAsync(profile)
                startRequests()
                return@launch
            }


            // On a warning or error the stored profile is kept unchanged, and `startRequests`
            // still runs.
            val profileResponse: RequestResult<out ClientProfileResponse> =
                profileRepository.getProfileRequest(profile)
            if (profileResponse is RequestResult.Success) {

                profileResponse.data.result?.clientProfile?.let { clientProfile ->
                    profile.name = clientProfile.name ?: ""

                    profile.surname = clientProfile.surname ?: ""

                    profile.birth = clientProfile.birth ?: ""
                    profile.photo = clientProfile.photo ?: ""
                    profile.passport = clientProfile.passport ?: ""
                    // Stored uppercased, e.g. "male" becomes "MALE".
                    profile.gender = clientProfile.gender?.uppercase() ?: ""

                    (clientProfile.clientCompanies ?: emptyList()).let {
                        // Only the first company is used. INN and address are cleared in both
                        // branches because only the id and name come from the response.
                        if (it.isNotEmpty()) {
                            val company = it[0]
                            profile.corpId = company.companyId ?: ""
                            profile.corpInn = ""
                            profile.corpName = company.companyName ?: ""
                            profile.corpAddress = ""
                        } else {
                            profile.corpId = ""
                            profile.corpInn = ""
                            profile.corpName = ""
                            profile.corpAddress = ""
                        }
                    }
                    profileRepository.updateProfileAsync(profile)
                }

            }
            startRequests()


        }
    }


    /**
     * Keeps one of the four known types; anything else, including an empty value, becomes "CASH"
     * (e.g. "BONUS" → "CASH").
     */
    private fun setUpPaymentType() {
        val profile = profile ?: return

        when {
            profile.paymentType == "CASH" -> return
            profile.paymentType == "CARD" -> return
            profile.paymentType == "PERSONAL_ACCOUNT" -> return
            profile.paymentType == "CORP_BALANCE" -> return

        }
        profile.paymentType = "CASH"
    }

    private fun checkPaymentList() {

        // Adds the entry only to an empty list, so repeated launches do not duplicate it.
        if (profileRepository.getPaymentList().isEmpty())
            profileRepository.addPaymentType("CASH", "CASH")

    }

    /**
     * Reads the flag that `init` migrates from the old "is_token_send" key.
     */
    fun checkTokenExist(): Boolean {
        return preferencesHelper.isPrefEnabled("is_token_received")
    }


    fun startRequests() {


        // Throws `NullPointerException` with this message if called before `init` has set the
        // profile.
        val profile = Objects.requireNonNull<Profile>(profile, "Profile must be initialized")

        // The balance is fetched in its own coroutine, parallel to the loads below, and only for a
        // profile with a phone and a city other than "0".
        if (profile.cityId != "0" && profile.phone.isNotEmpty()) {
            getClientBalance()
        }



        // Cities and settings are requested one after the other. A failed city request does not
        // stop the settings request, but without `cityListIsSaved` the next screen is not opened.
        presenterScope.launch(IO) {
            // `clearShopData` starts a separate coroutine that is not awaited, so these deletions
            // can overlap with the requests below.
            clearShopData()

            val cities: RequestResult<out TenantCityResult> =
                tenantRepository.getTenantCity(profile)
            when (cities) {
                is RequestResult.Success -> {
                    // A null city list is mapped as an empty list.
                    val cityList: List<CityListItem>? = cities.data.result.cityList

                    // The list is used only when every element is a CityListItem
                    val list =
                        tenantCityToCityMapper.responseToCachedList(
                            cityList?.takeIf { items -> items.all { it is CityListItem } } ?: emptyList())

                    // Cached car models, tariffs and tariff options are dropped before the new
                    // city list is stored.
                    tenantRepository.deleteCarModels()
                    tenantRepository.deleteTariffListAsync()
                    tenantRepository.deleteTariffOptions()
                    // A false result leaves the flag unset, so `checkDataIsLoaded` never opens the
                    // next screen.
                    cityListIsSaved = tenantRepository.saveCityAndContactListTransaction(list)

                    checkDataIsLoaded()
                }
                is RequestResult.Warning -> {
                    withContext(UI) {
                        // "NEED_UPDATE_APP_VERSION" opens the store page instead of an error
                        // dialog.
                        if (cities.info == "NEED_UPDATE_APP_VERSION") {
                            onOldVersionException()
                        } else {
                            viewState.showErrorDialog(ErrorUtils.getErrorDescription(cities.info))
                        }
                    }
                }
                is RequestResult.Error -> {
                    withContext(UI) {
                        ErrorUtils.reportException(cities.throwable)
                        viewState.showErrorDialog(ErrorUtils.getErrorDescription(cities.throwable))
                    }
                }
            }

            val settings: RequestResult<out SettingsResponse> =
                tenantRepository.getSettingsRequest(profile)
            when (settings) {
                is RequestResult.Success -> {
                    // A new mapper is built per call. It caches the settings through the
                    // preferences, profile and tenant repositories.
                    settings.data.result?.settings?.let {
                        SettingsMapper(preferencesHelper, profileRepository, tenantRepository).responseToCached(it)
                    }
                    settingsIsLoaded = true
                    checkDataIsLoaded()
                }
                is RequestResult.Warning -> {
                    withContext(UI) {

                        if (settings.info == "NEED_UPDATE_APP_VERSION") {
                            onOldVersionException()
                        } else {
                            viewState.showErrorDialog(ErrorUtils.getErrorDescription(settings.info))
                        }
                    }
                }
                is RequestResult.Error -> {
                    withContext(UI) {
                        ErrorUtils.reportException(settings.throwable)
                        viewState.showErrorDialog(ErrorUtils.getErrorDescription(settings.throwable))
                    }
                }
            }

            // Runs after both requests whatever their outcome.
            profileRepository.pingRequest(profile)
        }
    }


    /**
     * Sends only while "is_token_send_to_server" is unset and the token is not empty. Success sets
     * the flag, so later calls do nothing.
     */
    fun updatePushTokenRequest(token: String) {
        val profile = profile ?: return
        if (!preferencesHelper.isPrefEnabled("is_token_send_to_server") && token.isNotEmpty()) {
            presenterScope.launch(Dispatchers.IO) {
                // For example, a city of "0" or "" sends the first cached tenant city; with no
                // cached cities the profile's own value is sent.
                val cityId = if (profile.cityId != "0" && profile.cityId.isNotEmpty()) {
                    profile.cityId
                } else {
                    val cityList = tenantRepository.getTenantCityListAsync()
                    if (cityList.isNotEmpty()) {
                        cityList[0].cityId
                    } else {
                        profile.cityId
                    }
                }

                // Gives e.g. "Manufacturer Model", joined with one space.
                val buildModel = Build.MANUFACTURER + " " + Build.MODEL
                val uuid = preferencesHelper.getText("android_uuid")

                // On a warning or error the flag stays unset, so the next call sends the token
                // again.
                when (val result = tenantRepository.updatePushTokenRequest(profile, cityId, buildModel, "Google", token, uuid)) {
                    is RequestResult.Success -> preferencesHelper.setPref("is_token_send_to_server", true)
                    is RequestResult.Warning -> FirebaseCrashlytics.getInstance().log(result.info)
                    is RequestResult.Error -> {
                        result.throwable.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    }
                }
            }


        }
    }

    /**
     * Called from both load branches; only the call made after both loads finished sees
     * `isAllLoaded` as true.
     */
    private fun checkDataIsLoaded() {
        // Read on the caller's thread, right after its load: read later on UI, both calls could see both
        // loads done and open the next screen twice.
        val isAllLoaded = settingsIsLoaded && cityListIsSaved
        presenterScope.launch(UI) {
            // The token is sent only after the city list is saved, so the fallback city lookup in
            // `updatePushTokenRequest` can find cached cities.
            if (checkTokenExist() && cityListIsSaved) {
                updatePushTokenRequest(preferencesHelper.getText("device_token"))
            }

            if (isAllLoaded) {
                viewState.nextActivity()
            }
        }
    }

    /**
     * Returns the launched `Job`; callers do not join it.
     */
    private fun clearShopData() = presenterScope.launch(Dispatchers.IO) {
        shopRepository.deleteCartList()
        shopRepository.deleteSectionList()
        shopRepository.deleteProductList()
        shopRepository.deleteProductTypeList()
        shopRepository.deleteProductAdditiveList()
        shopRepository.deleteProviderList()
        shopRepository.deleteSpecializationList()
        shopRepository.deleteProviderAddressList()
        shopRepository.deleteProductRemaindersList()
    }

    /**
     * Uses the profile read from the repository, not the presenter's `profile` field.
     */
    private fun getClientBalance() = presenterScope.launch(Dispatchers.IO) {

        val profile = profileRepository.getProfile()

        val balancesRequest = profileRepository.clientBalanceRequest(profile, null)
        when (balancesRequest) {
            is RequestResult.Success -> profileRepository.handleBalanceResult(
                    profile,
                    null,
                    balancesRequest.data)
            is RequestResult.Warning -> FirebaseCrashlytics.getInstance().log(balancesRequest.info)
            is RequestResult.Error -> {
                balancesRequest.throwable.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(balancesRequest.throwable)
            }
        }
    }


    /**
     * Decides in order: the login screen if unauthorized clients are disabled, then profile
     * filling if required fields are empty, otherwise the main screen.
     */
    fun prepareNextActivity(context: Context): Intent {
        var intent: Intent
        var bundle: Bundle? = null
        var isPrefEnabled = preferencesHelper.isPrefEnabled("DISABLE_UNAUTHORIZED_CLIENT")
        // Login is opened with the back action disabled when unauthorized clients are disabled and
        // there is no authorized profile.
        if (isPrefEnabled && (this.profile == null || !this.profile!!.authorized)) {
            intent = Intent(context, LoginActivity::class.java)
            bundle = Bundle().also { it.putBoolean("arg_allow_back_action", false) }
        } else {
            val allowedCustomerField = getRequiredFieldList()
            val isNameAllowed = allowedCustomerField.contains("name")
            val isLastNameAllowed = allowedCustomerField.contains("last_name")
            val isEmailAllowed = allowedCustomerField.contains("email")
            val isProfileFillingNeed: Boolean
            val profile = this.profile!!
            val isAuthorized = profile.authorized
            // For example, with fields "name,email", a set name and an empty email, filling is
            // needed.
            isProfileFillingNeed =
                (isNameAllowed && profile.name.isEmpty() || isLastNameAllowed && profile.surname.isEmpty()
                        || isEmailAllowed && profile.email.isEmpty())
            // Profile filling is only for authorized users with the "REQUIRE_FILING_PROFILE" flag
            // on; all other cases go to the main screen.
            if (preferencesHelper.isPrefEnabled("REQUIRE_FILING_PROFILE") && isAuthorized && isProfileFillingNeed) {
                // `ProfileFillingActivity` is started with no extras, while `ProfileActivity` gets
                // the filling and back-to-main flags.
                if (AppParams.isTasi) {
                    intent = Intent(context, ProfileFillingActivity::class.java)
                } else {
                    intent = Intent(context, ProfileActivity::class.java)
                    bundle = Bundle().also {
                        it.putBoolean("arg_filing_required", true)
                        it.putBoolean("arg_is_back_to_main", true)
                    }
                }
            } else {
                // The main screen comes from `BusinessUtils` and is asked to check order status.
                intent = BusinessUtils.getMainScreenIntent(context, preferencesHelper)
                bundle = Bundle().also {
                    it.putBoolean("arg_checking_order_status_required", true)
                }
            }
        }
        bundle?.let { intent.putExtras(it)}
        return intent
    }

    /**
     * Drops the first and last characters and splits on commas, e.g. "[name,last_name]" → ["name",
     * "last_name"]. A value shorter than two characters, such as an empty string, throws in
     * `substring` and yields an empty array.
     */
    private fun getRequiredFieldList(): Array<String> {
        return try {
            val requiredFields = preferencesHelper.getText("FILING_PROFILE_FIELDS")
            requiredFields.substring(1, requiredFields.length - 1).split(",").toTypedArray()
        } catch (e: StringIndexOutOfBoundsException) {
            emptyArray()
        }
    }

    /**
     * Launches on `UI` so it can be called from the IO coroutine in `startRequests`.
     */
    fun onOldVersionException() = presenterScope.launch(UI) {
        viewState.openPlayStorePage()
    }


}
