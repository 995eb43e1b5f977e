/*
 * Manages the locally stored client profile, countries and payment methods, and sends the
 * profile-related server requests. Most getters and setters pass straight through to ProfileDao.
 * The balance flow works in order: clientBalanceRequest fetches balances, handleBalanceResult
 * rebuilds the stored payment rows from them, and then handlePaymentResponse or setupPayment picks
 * the profile's active payment against those rows. Requests are built from a TreeMap of parameters
 * plus current_time, which is passed to headers, and the same values are sent as call arguments.
 * Suspend calls go through safeApiCall, and the card calls use RxJava with a
 * RequestCallbackListener.
 */
package com.braderel.pro.data.repository.profile

import android.content.Context

import com.google.gson.Gson
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.UpdateExternalData
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.ClientProfileResponse
import com.braderel.pro.data.network.response.PromoCodeResponse
import com.braderel.pro.data.network.response.profile.UpdateProfileResponse
import com.braderel.pro.data.network.response.profile.delete_profile.DeleteProfileResponse
import com.braderel.pro.data.repository.BaseRepositoryImpl
import com.braderel.pro.data.storage.dao.ProfileDao
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.util.OpenFile
import com.braderel.pro.util.UriUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Date
import java.util.TreeMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The suppression covers DAO and encoding calls that block and run inside suspend functions on the
 * IO dispatcher.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class ProfileRepositoryImpl(
    private val context : Context,
    private val clientApi : ClientApi,
    private val profileDao: ProfileDao,
    private val preferencesHelper : PreferencesHelper,
    private val gson: Gson
) : BaseRepositoryImpl(), ProfileRepository {

    /**
     * Unqualified launch and async calls in this class use this scope, so that work runs on IO and
     * is not tied to the caller's coroutine.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO

    /**
     * Получаем профиль клиента
     */
    override fun getProfile(): Profile = profileDao.getProfile()!!
    /**
     * Unlike getProfile and getProfileAsync, this returns null when no profile row exists instead
     * of throwing on the non-null assertion.
     */
    override suspend fun getProfileInitial(): Profile? = profileDao.getProfileInitial()
    /**
     * This throws a NullPointerException if the DAO finds no profile, so call it only after a
     * profile has been inserted.
     */
    override suspend fun getProfileAsync(): Profile = profileDao.getProfileAsync()!!

    override fun getCountryByCode(code : String) : Country? = profileDao.getCountryByCode(code)
    override fun getCountryList() : List<Country> = profileDao.getCountryList()
    /**
     * A null result from the DAO becomes an empty list, so callers never get null.
     */
    override fun getCountryListByCode(code : String) : List<Country> = profileDao.getCountryListByCode(code) ?: emptyList()
    /**
     * This runs in the background on the repository scope and returns before any country is
     * inserted, so countryListIsSaved can still report false right after this call.
     */
    override fun saveCountryList() {
        launch(Dispatchers.IO){
            // The file is parsed as a JSON array. Each element is turned back into a string and
            // mapped by Gson onto Country, so the element's field names must match the model.
            val jsonAssets = JSONArray(OpenFile(context, "phonecodes.json").json)
            val countryList = mutableListOf<Country>()
            for (i in 0 until jsonAssets.length()){
                val obj = JSONObject(jsonAssets.getString(i))
                countryList.add(gson.fromJson(obj.toString(), Country::class.java))
            }
            // Countries are inserted one row at a time, and only after the whole file has parsed.
            // A malformed element therefore stops the coroutine before any insert happens.
            for (country in countryList){
                profileDao.insertCountry(country)
            }
        }
    }
    override fun countryListIsSaved() = profileDao.hasCountry()

    /**
     * Добавляем профиль клиента
     */
    override fun insertProfile(profile: Profile) : Long  = profileDao.insertProfile(profile)
    override suspend fun updateProfileAsync(profile: Profile)  { profileDao.updateProfileAsync(profile) }
    override fun updateProfile(profile: Profile)  = profileDao.updateProfile(profile)

    /**
     * Сбрасываем вариативные параметры профиля
     */
    override suspend fun resetProfile(isNew : Boolean) : Profile? {
        // Returns after the insert, so the caller gets the row as read
        // back from the DAO. With isNew false, the current profile is reset in place and inserted
        // again.
        return withContext(Dispatchers.IO){
                // With isNew false this calls getProfile, which throws if no profile is stored
                // yet.
                val profile = if (isNew) Profile() else getProfile()
                profile.apply {
                    clientId = ""
                    name = ""
                    surname = ""
                    patronymic = ""
                    passport = ""
                    birth = ""
                    photo = ""
                    email = ""
                    phone = ""
                    phoneMask = ""

                    country = ""
                    language = "ru"
                    countryCode = "RU"

                    balanceValue = ""
                    balanceCurrency = ""
                    bonusValue = "0.00"
                    cityId = "0"

                    clientType = "base"
                    corpId = ""
                    corpInn = ""
                    corpName = ""
                    corpAddress = ""

                    // Google maps are preferred when AppParams.MAPS lists them. Otherwise the
                    // first entry is used, so MAPS must not be empty.
                    map = if(!AppParams.MAPS.contains(MapFactory.MAP_TYPE_GOOGLE)) AppParams.MAPS[0] else MapFactory.MAP_TYPE_GOOGLE
                    // The same rule applies to themes: AppThemeDef is used if THEMES contains it,
                    // otherwise THEMES[0] is used, so THEMES must not be empty.
                    themeId = when(!AppParams.THEMES.contains(R.style.AppThemeDef)){
                        true ->  AppParams.THEMES[0]
                        false ->  R.style.AppThemeDef
                    }
                    calendar = 0
                    paymentType = "CASH"
                    authorized = false
                    colorID = 2132082705

                    paymentBonus = 0
                    bonusUdsState = 0

                    // The insert runs inside apply, after every field above has been set, so the
                    // stored row never holds a half-reset profile.
                    insertProfile(profile)
                }

                getProfile()
        }
    }

    override fun deleteProfile(profile: Profile) { profileDao.deleteProfile(profile) }
    override fun setProfileCityId(profileId : Long, cityId : String) {
        profileDao.setProfileCityId(profileId, cityId)
    }
    override fun setProfileCityData(profileId : Long, cityId : String, currency : String) {
        profileDao.setProfileCityData(profileId, cityId, currency)
    }
    override fun setProfileInaccuracy(profileId : Long, inaccuracy : Long) {
        profileDao.setProfileInaccuracy(profileId, inaccuracy)
    }
    override fun setProfilePayment(profileId : Long, paymentType : String, pan : String, company : String) {
        // The client type is derived from the company: any non-empty company makes it "company",
        // and an empty one makes it "base".
        val clientType = if(company.isNotEmpty()) "company" else "base"
        profileDao.setProfilePayment(profileId, paymentType, pan, company, clientType)
    }
    override fun setProfilePhone(profileId : Long, phone : String) {
        profileDao.setProfilePhone(profileId, phone)
    }
    override fun setProfilePhoneMask(profileId : Long, phoneMask : String) {
        profileDao.setProfilePhoneMask(profileId, phoneMask)
    }
    override fun setProfilePhoneAndCountryData(profileId : Long, phoneMask : String, country : String, countryCode : String) {
        profileDao.setProfilePhoneAndCountryData(profileId, phoneMask, country, countryCode)
    }
    override fun setProfileTheme(profileId : Long, theme : Int) {
        profileDao.setProfileTheme(profileId, theme)
    }
    override fun setBonusValue(profileId : Long, value : String) {
        profileDao.setBonusValue(profileId, value)
    }

    /**
     * Получаем и редактируем варианты оплаты
     */
    override fun getPayment(paymentId: String) : PaymentType? {
        return profileDao.getPayment(paymentId)
    }
    override fun getPaymentByType(paymentType: String) : PaymentType? {
        return profileDao.getPaymentByType(paymentType)
    }
    /**
     * Rows come back in ascending sort order. setupPayment depends on this to choose the first
     * entry as the default.
     */
    override fun getPaymentList() = profileDao.getPaymentList().sortedBy { it.sort }

    override fun deletePayment(paymentId: String) { return profileDao.deletePaymentCard(paymentId) }
    override fun deletePaymentList() { profileDao.deletePaymentList() }
    override suspend fun deletePaymentListAsync() { profileDao.deletePaymentListAsync() }

    override fun deletePaymentCardList() { profileDao.deletePaymentCardList() }

    /**
     * This returns an empty list and leaves the profile unchanged when the response has no result.
     */
    override suspend fun handleBalanceResult(
        profile : Profile,
        updateExternalData : UpdateExternalData?,
        response : ClientBalancesResponse
    ) : List<PaymentType> {
        val paymentList  = mutableListOf<PaymentType>()

        // The stored payments are cleared first, so the rows inserted below replace the previous
        // set rather than adding to it.
        response.result?.let { resultData ->

            deletePaymentList()

            profile.balanceCurrency = resultData.currency?.code ?: ""
            profile.balanceValue = resultData.personalBalance?.value ?: "0"
            // The credit limit is stored negated as text. For example, a creditLimit of "500"
            // becomes "-500", and a missing one becomes "-0".
            profile.creditLimit = "-${resultData.personalBalance?.creditLimit ?: "0"}"

            // A missing bonus system block, id or active keeps the profile's current value.
            profile.bonusId = resultData.clientBalancesBonusSystem?.id ?: profile.bonusId
            profile.bonusUdsState = resultData.clientBalancesBonusSystem?.active ?: profile.bonusUdsState
            // A null or empty bonus value falls back to "0.00", so the non-null assertion only
            // runs on a non-empty value.
            profile.bonusValue = if(!resultData.personalBonus?.value.isNullOrEmpty()) resultData.personalBonus?.value!! else "0.00"
            // The balance fields are saved before the payment rows are rebuilt. The final payment
            // choice is saved again further down.
            updateProfileAsync(profile)

            //Наличные
            PaymentType("CASH", "CASH").also {
                // Each entry is both collected for the return value and inserted into the DAO, so
                // the list and the stored rows hold the same payments.
                paymentList.add(it)
                profileDao.insertPayment(it)
            }

            //Личный счет
            PaymentType(profile.phone,
                "PERSONAL_ACCOUNT", resultData.personalBalance?.value ?: "0")
                .also {
                    paymentList.add(it)
                    profileDao.insertPayment(it)
                }

            //Корпоративные счета
            for (company in resultData.companyBalance){
                // Corporate entries use the company id as paymentId. handlePaymentResponse later
                // matches profile.company against this id.
                PaymentType(company.companyId, "CORP_BALANCE",
                    company.value ?: "0", company.companyName ?: "").also {

                        paymentList.add(it)
                        profileDao.insertPayment(it)
                }
            }

            //Кассовый терминал
            if (preferencesHelper.isPrefEnabled("DISPLAY_CARD_TERMINAL")){
                PaymentType("CARD_TERMINAL", "CARD_TERMINAL").also {
                    paymentList.add(it)
                    profileDao.insertPayment(it)
                }
            }

            //Привязанные карты
            for (pan in resultData.cards){
                // The card PAN is the paymentId. handlePaymentResponse later looks up profile.pan
                // against this id.
                PaymentType(pan, "CARD").also {
                    paymentList.add(it)
                    profileDao.insertPayment(it)
                }
            }

            // The current choice is checked against the new rows when external data was supplied
            // or the profile is not waiting for a first card binding. Otherwise setupPayment picks
            // the first available payment.
            if (updateExternalData != null || profile.paymentType != "TEMP_CARD_BINDING_ON_CREATION"){
                val pr = handlePaymentResponse(profile)
                profile.pan = pr.pan
                profile.company = pr.company
                profile.clientType = pr.clientType
                profile.paymentType = pr.paymentType
                updateProfile(profile)
            }else{
                updateProfile(setupPayment(profile))
            }

        }

        // The list is returned in sort order, not in the order the entries were inserted above.
        return paymentList.sortedBy { it.sort }
    }

    override suspend fun clientBalanceRequest(
        profile: Profile,
        updateExternalData : UpdateExternalData?
    ): RequestResult<ClientBalancesResponse> {
        // The same timestamp string goes into the map that headers receives and into the call
        // arguments, so both carry identical values.
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        var updateExternalDataEncoded : String? = null
        // Параметры запроса заполняются до его отправки
        val initParams = async {
            // The parameters are filled in a child coroutine of the async block. Awaiting the
            // Deferred therefore also waits for this launch to finish.
            launch(Dispatchers.IO) {
                map["city_id"] = profile.cityId
                map["current_time"] = currentTime
                map["phone"] = profile.phone
                updateExternalData?.let {
                    JSONObject().apply {
                        put("address_id", it.addressId)
                        put("position_id", it.positionId)
                        put("provider_id", it.providerId)
                    }.also { json ->
                        updateExternalDataEncoded =  URLEncoder.encode(json.toString(), "UTF-8")
                        map["update_external_data"] = updateExternalDataEncoded ?: ""
                    }
                }
            }
        }
        // This must finish before safeApiCall runs, or headers and the call could see an
        // incomplete map or a null encoded value.
        initParams.await()
        return safeApiCall(dispatcher = Dispatchers.IO) {
            clientApi.getClientBalance(
                headers(context, profile, map),
                profile.cityId,
                currentTime,
                profile.phone,
                updateExternalDataEncoded
            )
        }
    }

    override fun selectProfilePayment(profile : Profile, payment : PaymentType) : Profile{
        profile.apply {
            paymentType = payment.paymentType
            pan = if(paymentType == "CARD") payment.paymentId else ""
            company = if(paymentType == "CORP_BALANCE") payment.paymentId else ""
        }
        setProfilePayment(profile.id, profile.paymentType, profile.pan, profile.company)
        return profile
    }

    override fun setupPayment(profile : Profile) : Profile{
        val paymentList = getPaymentList()
        if(paymentList.isNotEmpty()){
            profile.paymentType = paymentList[0].paymentType
            when(paymentList[0].paymentType){
                "CARD" -> { profile.pan = paymentList[0].paymentId }
                "CORP_BALANCE" -> { profile.company = paymentList[0].paymentId }
            }
        }else{
            profile.paymentType = "TEMP_CARD_BINDING_ON_CREATION"
        }
        return profile
    }

    override fun handlePaymentResponse(profile: Profile) : Profile{
        profile.clientType = "base"
        when (profile.paymentType){
            "CARD", "TEMP_ADD_CARD"  -> {
                getPayment(profile.pan)?.let { payment ->
                    if (profile.paymentType == "TEMP_ADD_CARD"){
                        profile.pan = payment.paymentId
                        profile.paymentType = "CARD"
                    }
                }?: run {
                    profile.apply {
                        pan = ""
                        paymentType = "CORP_BALANCE"
                    }
                    handlePaymentResponse(profile)
                }
            }

            "CORP_BALANCE" ->  {
                getPayment(profile.company)?.let { _ ->
                    profile.clientType = "company"
                }?: run {
                    profile.apply {
                        company = ""
                        paymentType = "PERSONAL_ACCOUNT"
                    }
                    handlePaymentResponse(profile)
                }
            }

            "PERSONAL_ACCOUNT" -> {
                getPayment(profile.phone)?.let { _ ->
                    //ОК
                }?: run {
                    profile.apply {
                        paymentType = "INDEFINED"
                    }
                    handlePaymentResponse(profile)
                }
            }

            else -> { setupPayment(profile) }
        }

        return profile
    }

    /**
     * Выполняем запрос "Ping"
     * @param profile - Профиль из данных приложения
     */
    override suspend fun pingRequest(profile: Profile){
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        map["current_time"] = currentTime

        val result = safeApiCall(dispatcher = Dispatchers.IO)  {
            clientApi.getPing(headers(context, profile, map), currentTime)
        }
        if (result is RequestResult.Success) {
            // Inaccuracy is the local time minus the server time, in milliseconds. For example, a
            // local time of 10500 ms and a server time of 10 s give 500. A missing server time
            // makes it equal to the local time.
            setProfileInaccuracy(profile.id, Date().time - (result.data.result?.time ?: 0L) * 1000)
        }
    }


    override suspend fun getProfileRequest(profile: Profile) : RequestResult<ClientProfileResponse> {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        map["current_time"] = currentTime
        map["phone"] = profile.phone

        return safeApiCall(dispatcher = Dispatchers.IO)  {
            clientApi.getClientProfileAsync(
                headers(context, profile, map),
                currentTime,
                profile.phone
            )
        }
    }

    //region UPDATE PROFILE
    override suspend fun updateProfileOrganizationRequest(
        profile: Profile,
        address: String?,
        inn: String?,
        name: String?
    ): RequestResult<UpdateProfileResponse> {
        val map : TreeMap<String, String> = TreeMap()
        val currentTime = Date().time.toString()
        // Only digits are kept. For example, "+1 (555) 010-2030" becomes "15550102030".
        val phone = profile.phone.trim().replace("\\D+".toRegex(), "")

        map["client_id"] = profile.clientId.trim()

        try {
            if (address != null){
                // The corp fields go into the map only when they are non-null, and the map holds
                // their URL-encoded form, while the API call below receives the raw values.
                map["corp_address"] = UriUtils.encode(address)
            }
            if (inn != null){
                map["corp_inn"] = UriUtils.encode(inn)
            }
            if (name != null){
                map["corp_name"] = UriUtils.encode(name)
            }
        } catch (e: UnsupportedEncodingException) {
            // An encoding failure is only logged. The affected keys stay out of the map and the
            // request is still sent.
            e.printStackTrace()
        }

        map["current_time"] = currentTime

        try {
            map["email"] = UriUtils.encode(profile.email)
            map["name"] = UriUtils.encode(profile.name)
        }
        catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // The same digit-only phone is sent as both new_phone and old_phone, so this request never
        // changes the phone number.
        map["new_phone"] = phone
        map["old_phone"] = phone
        try {
            map["passport_number"] = UriUtils.encode(profile.passport)
            map["surname"] = UriUtils.encode(profile.surname)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }


        return safeApiCall(dispatcher = Dispatchers.IO) {
            clientApi.updateProfileOrganization(
                headers(context, profile, map),
                profile.clientId,
                address,
                inn,
                name,
                currentTime,
                profile.email,
                profile.name,
                phone,
                phone,
                profile.passport,
                profile.surname
            )
        }
    }
    //endregion


    //region CARDS
    /**
     * Выполняем запрос "Проверить прошла ли привязка карты"
     * @param profile профиль пользователя
     * @param orderId - идентификатор операции
     */
    override fun checkCardBinding(profile: Profile, orderId:String, listener : RequestCallbackListener) {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        map["client_id"] = profile.clientId
        map["current_time"] = currentTime
        map["order_id"] = orderId
        map["phone"] = profile.phone

        // The request runs on a new thread and results arrive on the main thread. onPreExecute
        // gets the disposable, and onPostExecute runs after either success or error. The
        // subscription is kept in compositeDisposable.
        compositeDisposable.add(
            clientApi.checkCardBinding(headers(context, profile, map),
                profile.clientId, currentTime, orderId, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it)  }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) },{ listener.onError(it) })
        )
    }

    /**
     * Выполняем запрос "Инициализировать привязку"
     * @param profile профиль пользователя
     */
    override fun createCardRequest(profile: Profile, listener : RequestCallbackListener)  {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        map["client_id"] = profile.clientId
        map["current_time"] = currentTime
        map["phone"] = profile.phone

        // Same listener flow as checkCardBinding, without order_id. The response goes to
        // handleResponse.
        compositeDisposable.add(
            clientApi.createPaymentCard(
                headers(context, profile, map),
                profile.clientId, currentTime, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) },{ listener.onError(it) })
        )
    }

    /**
     * Выполняем запросы "Получить список карт клиента"
     * @param profile профиль пользователя
     */
    override fun getCardList(profile: Profile, listener : RequestCallbackListener) {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()

        map["client_id"] = profile.clientId
        map["current_time"] = currentTime
        map["phone"] = profile.phone

        // Same Rx pipeline as the other card calls. The signed map holds only client_id,
        // current_time and phone.
        compositeDisposable.add(
            clientApi.getClientCardList(
                headers(context, profile, map),
                profile.clientId, currentTime, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) },{ listener.onError(it) })
        )
    }

    /**
     * Выполняем запросы "Удалить карту клиента"
     * @param profile профиль пользователя
     * @param pan - номер карты
     */
    override fun deleteCard(profile: Profile, pan: String, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        map["client_id"] = profile.clientId
        map["current_time"] = currentTime
        // The PAN is included in the signed map as well as in the call arguments, so the header
        // values cover the card being removed.
        map["pan"] = pan
        map["phone"] = profile.phone

        compositeDisposable.add(
            clientApi.deleteClientCard(
                headers(context, profile, map),
                profile.clientId, currentTime, pan, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) },{ listener.onError(it) })
        )
    }
    //endregion CARDS

    //region PROFILE
    /**
     * Выполняем запросы "Удалить аккаунт"
     * @param profile профиль пользователя
     */
    override suspend fun deleteAccount(profile: Profile)
            : RequestResult<DeleteProfileResponse> {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        // Only client_id and current_time are included in the signed map here, not the phone.
        map["client_id"] = profile.clientId
        map["current_time"] = currentTime

        return safeApiCall(dispatcher = Dispatchers.IO) {
            clientApi.deleteProfileRequest(
                headers(context, profile, map),
                profile.clientId,
                currentTime
            )
        }
    }
    //endregion

    override suspend fun getActivePromocode(profile: Profile): RequestResult<PromoCodeResponse> {
        val currentTime = Date().time.toString()
        val map : TreeMap<String, String> = TreeMap()
        // Same parameter set as deleteAccount. The result is wrapped by safeApiCall instead of
        // being delivered to a listener.
        map["client_id"] = profile.clientId
        map["current_time"] = currentTime

        return safeApiCall(dispatcher = Dispatchers.IO) {
            clientApi.getActivePromocode(
                headers(context, profile, map),
                profile.clientId,
                currentTime
            )
        }
    }

    /**
     * Null type, company or value become empty strings. The insert runs in the background on the
     * repository scope, so this returns before the row exists.
     */
    override fun addPaymentType(id: String, type: String?, company: String?, value: String?, currency: String?) {
        launch(Dispatchers.IO) {
            PaymentType(id, type ?: "", value ?: "", company ?: "").also {
                profileDao.insertPayment(it)
            }
        }
    }

    /**
     * Unlike addPaymentType, this suspends until the DAO insert returns.
     */
    override suspend fun insertPaymentType(payment: PaymentType)
        = profileDao.insertPayment(payment)
}
