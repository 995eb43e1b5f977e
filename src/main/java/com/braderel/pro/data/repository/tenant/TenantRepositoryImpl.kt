/*
 * Keeps tenant data in local storage through TenantDao and sends the client's network requests
 * through ClientApi. The stored data covers cities with their contacts, screen configuration, app
 * config, news, referrals, tariffs with bonus data and options, tariff groups and car models.
 * Tariff reads rebuild each Tariff by attaching its bonus data and option list, looked up by
 * tariff id. Every request first builds a TreeMap of its fields, always including current_time in
 * epoch milliseconds, and hands it with the context and profile to headers(), while the same
 * values go to the ClientApi call as arguments. Replies come back in three ways: RxJava chains
 * that end in handleResponse and a RequestCallbackListener, Singles the caller subscribes to, or
 * suspend methods that return a RequestResult from safeApiCall.
 */
package com.braderel.pro.data.repository.tenant

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.ClientHistoryAddressesResponse
import com.braderel.pro.data.network.response.ClientOwnAddressResponse
import com.braderel.pro.data.network.response.ClientProfileResponse
import com.braderel.pro.data.network.response.GetCarsResponse
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.boats.GetMapObjectsResponse
import com.braderel.pro.data.network.response.cars.AccessibleCarsResponse
import com.braderel.pro.data.network.response.profile.GetRefillPersonalResponse
import com.braderel.pro.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import com.braderel.pro.data.network.response.shop.ProviderNewsResponse
import com.braderel.pro.data.network.response.tenant.CallbackToWorkerResponse
import com.braderel.pro.data.network.response.tenant.CompanyInfoResponse
import com.braderel.pro.data.network.response.tenant.DownloadLinksResponse
import com.braderel.pro.data.network.response.tenant.GetStoryListResponse
import com.braderel.pro.data.network.response.tenant.PingResponse
import com.braderel.pro.data.network.response.tenant.ReferralListResponse
import com.braderel.pro.data.network.response.tenant.SettingsResponse
import com.braderel.pro.data.network.response.tenant.TenantCityResult
import com.braderel.pro.data.network.response.tenant.UpdatePushTokenResponse
import com.braderel.pro.data.network.response.tenant.bonuses.ActivateReferralSystemResponse
import com.braderel.pro.data.network.response.tenant.bonuses.ReferralSystemResponse
import com.braderel.pro.data.network.response.tenant.info_pages.AgreementPageResponse
import com.braderel.pro.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffGroupListResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import com.braderel.pro.data.repository.BaseRepositoryImpl
import com.braderel.pro.data.storage.dao.TenantDao
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.UriUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URLEncoder
import java.util.Date
import java.util.TreeMap

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Storage methods delegate straight to tenantDao, and request methods use clientApi plus helpers
 * from BaseRepositoryImpl: headers, safeApiCall and compositeDisposable. The dispatcher defaults
 * to Dispatchers.IO and is the one handed to safeApiCall, so it decides where the suspend requests
 * run. The two mappers turn network items into cached models: tariffResponseToTariffMapper in
 * getTariffListRequest and newsItemToNewsMapper in requestNewsListAsync.
 */
class TenantRepositoryImpl(internal val context: Context,
                           internal val clientApi: ClientApi,
                           private val tenantDao: TenantDao,
                           internal val tariffResponseToTariffMapper: TariffResponseToTariffMapper,
                           internal val newsItemToNewsMapper: NewsItemToNewsMapper,
                           private val dispatcher: CoroutineDispatcher = Dispatchers.IO) : BaseRepositoryImpl(), TenantRepository {

    /**
     * Inserts the cities one at a time and reports whether every insert returned a positive row
     * id. Inserts that come back with an id of zero or less are not retried or rolled back, so
     * rows already written stay in place.
     */
    override suspend fun saveCityList(cityList: List<City>) //CREATE
            : Boolean {
        // Counts only inserts whose returned id is above zero.
        var index = 0
        for (city in cityList) {
            val id = tenantDao.insertCity(city)
            if (id > 0) index++
        }
        // For three cities where one insert returns -1, index ends at 2 and the method returns
        // false. An empty list gives 0 == 0, so it returns true.
        return cityList.size == index
    }

    /**
     * Inserts each contact on its own and ignores the value the DAO returns, so the caller gets no
     * success signal.
     */
    override fun saveCityContactList(contactList: List<CityContact>) {
        for (contact in contactList) {
            tenantDao.insertCityContact(contact)
        }
    }

    /**
     * Hands the whole city list to a single DAO call that also stores the cities' contacts, and
     * returns whatever that call returns.
     */
    override suspend fun saveCityAndContactListTransaction(cityList: List<City>) = tenantDao.insertCityAndContactsTransaction(cityList)

    override fun getCity(cityId: String): City? {
        return tenantDao.getCity(cityId)
    }

    override fun getCityContact(cityId: String, type: String): CityContact? {
        return tenantDao.getCityContact(cityId, type)
    }

    /**
     * A null city id gives an empty list without touching the DAO, and a null DAO result is also
     * turned into an empty list.
     */
    override fun getCityContacts(cityId: String?): List<CityContact> {
        return if (cityId == null) emptyList() else tenantDao.getCityContactList(cityId) ?: emptyList()
    }

    /**
     * Runs one contact query per city to fill each city's contactList, so the cost grows with the
     * number of cities. A null city list from the DAO is returned as an empty list.
     */
    override fun getTenantCityList() //READ
            : List<City> {
        val cityList = tenantDao.getCityList()
        if (cityList != null) {
            for (city in cityList) {
                city.contactList = getCityContacts(city.cityId)
            }
        }
        return cityList ?: emptyList()
    }

    /**
     * The suspend form returns the cities without filling contactList.
     */
    override suspend fun getTenantCityListAsync()
            : List<City> {
        return tenantDao.getCityListAsync() ?: emptyList()
    }

    /**
     * Unlike most list reads here, a null DAO result is passed on to the caller as null.
     */
    override fun getCityTariffList(cityId: String): List<Tariff>? {
        return tenantDao.getCityTariffList(cityId)
    }

    override suspend fun deleteCityList() //DELETE
            {
        tenantDao.deleteCityList()
    }

    override fun insertBlock(block: ScreenBlock) {
        tenantDao.insertBlock(block)
    }

    override fun getBlock(configId: String): ScreenBlock? {
        return tenantDao.getBlock(configId)
    }

    override fun clearBlockList() {
        tenantDao.clearBlockList()
    }

    override fun insertScreenConfig(config: ScreenConfig): Long {
        return tenantDao.insertScreenConfig(config)
    }

    override fun getScreenConfig(id: Long): ScreenConfig? {
        return tenantDao.getScreenConfig(id)
    }

    override fun clearScreenConfigList() {
        tenantDao.clearScreenConfigList()
    }

    override fun insertScreenCity(city: ScreenCity) {
        tenantDao.insertScreenCity(city)
    }

    override fun getScreenCity(configId: String): ScreenCity? {
        return tenantDao.getScreenCity(configId)
    }

    override fun clearScreenCityList() {
        tenantDao.clearScreenCityList()
    }

    /**
     * The !! means this throws NullPointerException when no AppConfig row is stored. Callers that
     * cannot be sure a config has been saved should use appConfiguration instead.
     */
    override fun getAppConfiguration(): AppConfig {
        return tenantDao.getAppConfig()!!
    }

    override fun insertAppConfig(config: AppConfig) {
        tenantDao.insertAppConfig(config)
    }

    /**
     * Suspend form that returns null when no config is stored.
     */
    override suspend fun appConfiguration(): AppConfig? {
        return tenantDao.appConfig()
    }

    override fun upsertNews(news: News) {
        tenantDao.upsertNews(news)
    }

    override fun insertNews(news: News) {
        tenantDao.insertNews(news)
    }

    override fun updateNews(news: News) {
        tenantDao.updateNews(news)
    }

    override fun getNews(newsId: String): News? {
        return tenantDao.getNews(newsId)
    }

    /**
     * A null result from the DAO becomes an empty list.
     */
    override fun getNewsList(): List<News> {
        return tenantDao.getNewsList() ?: emptyList()
    }

    override fun deleteNews(newsId: String) {
        tenantDao.deleteNews(newsId)
    }

    override fun deleteNews(news: News) {
        tenantDao.deleteNews(news)
    }

    override suspend fun deleteNewsList() {
        tenantDao.deleteNewsList()
    }

    override fun deleteProviderBannerList() {
        tenantDao.deleteProviderBannerList()
    }

    override fun insertReferral(referral: Referral) {
        tenantDao.insertReferral(referral)
    }

    override fun updateReferral(referral: Referral) {
        tenantDao.updateReferral(referral)
    }

    override fun getReferral(referralId: String): Referral? {
        return tenantDao.getReferral(referralId)
    }

    override fun getReferralByCity(cityId: String): Referral? {
        return tenantDao.getReferralByCity(cityId)
    }

    /**
     * Returns the DAO list as is, with no null-to-empty fallback.
     */
    override fun getReferralList(): List<Referral> {
        return tenantDao.getReferralList()
    }

    override fun deleteReferral(referralId: String) {
        tenantDao.deleteReferral(referralId)
    }

    override fun deleteReferralList() {
        tenantDao.deleteReferralList()
    }

    /**
     * Writes the tariff row first, then its bonus data, then its options. Only two levels of
     * options are stored: each top-level option and the options in its own optionList. Options
     * nested deeper than that are not written.
     */
    override fun insertTariff(tariff: Tariff) {
        tenantDao.insertTariff(tariff)
        // Bonus data is optional, and nothing is written for it when it is null.
        tariff.bonusData?.let { tenantDao.insertBonusData(it) }
        val optionList = tariff.optionList
        // A null or empty option list skips the whole option loop.
        if (!optionList.isNullOrEmpty()) {
            for (option in optionList) {
                tenantDao.insertTariffOption(option)
                // Each child option is written after its parent, with the same insert call the
                // parent uses.
                for (sub in option.optionList) {
                    tenantDao.insertTariffOption(sub)
                }
            }
        }
    }

    /**
     * Suspend twin of insertTariff. It uses the DAO's async inserts and keeps the same order and
     * the same two-level option rule.
     */
    override suspend fun insertTariffAsync(tariff: Tariff) {
        tenantDao.insertTariffAsync(tariff)
        tariff.bonusData?.let {
            tenantDao.insertBonusDataAsync(it)
        }
        val optionList = tariff.optionList
        if (!optionList.isNullOrEmpty()) {
            for (option in optionList) {
                tenantDao.insertTariffOptionAsync(option)
                for (sub in option.optionList) {
                    tenantDao.insertTariffOptionAsync(sub)
                }
            }
        }
    }

    /**
     * Inserts the tariffs one after another in list order. Each tariff's bonus data and options
     * are stored before the next tariff starts.
     */
    override suspend fun insertTariffList(tariffList: List<Tariff>) {
        for (tariff in tariffList) {
            insertTariffAsync(tariff)
        }
    }

    override fun updateTariff(tariff: Tariff) {
        tenantDao.updateTariff(tariff)
    }

    /**
     * Rebuilds the full tariff by loading bonus data and options with the same tariffId. A missing
     * tariff returns null and runs no further queries.
     */
    override fun getTariff(tariffId: String): Tariff? {
        val tariff = tenantDao.getTariff(tariffId)
        if (tariff != null) {
            tariff.bonusData = getBonusData(tariffId)
            tariff.optionList = getTariffOptionList(tariffId)
        }
        return tariff
    }

    /**
     * Suspend twin of getTariff that uses the async DAO reads for the row, the bonus data and the
     * options.
     */
    override suspend fun getTariffAsync(tariffId: String): Tariff? {
        val tariff = tenantDao.getTariffAsync(tariffId)
        if (tariff != null) {
            tariff.bonusData = getBonusDataAsync(tariffId)
            tariff.optionList = getTariffOptionListAsync(tariffId)
        }
        return tariff
    }

    /**
     * Fills in bonus data and options for every stored tariff, which costs two extra queries per
     * tariff.
     */
    override fun getTariffList(): List<Tariff> {
        val tariffList = tenantDao.getTariffList()
        for (tariff in tariffList) {
            tariff.bonusData = getBonusData(tariff.tariffId)
            tariff.optionList = getTariffOptionList(tariff.tariffId)
        }
        return tariffList
    }

    /**
     * Returns the tariffs exactly as the DAO gives them, with no bonus data or option lookups
     * added.
     */
    override suspend fun getTariffListAsync(): List<Tariff> {
        return tenantDao.getTariffListAsync()
    }

    /**
     * Same enrichment as getTariffList, but limited to the tariffs the DAO returns for this group
     * id.
     */
    override fun getTariffListOfGroup(groupId: String): List<Tariff> {
        val tariffList = tenantDao.getTariffListOfGroup(groupId)
        for (tariff in tariffList) {
            tariff.bonusData = getBonusData(tariff.tariffId)
            tariff.optionList = getTariffOptionList(tariff.tariffId)
        }
        return tariffList
    }

    /**
     * Runs the same steps as getTariffList: it loads all tariffs and attaches bonus data and
     * options to each.
     */
    override fun getTariffListFull(): List<Tariff> {
        val tariffList = tenantDao.getTariffList()
        for (tariff in tariffList) {
            tariff.bonusData = getBonusData(tariff.tariffId)
            tariff.optionList = getTariffOptionList(tariff.tariffId)
        }
        return tariffList
    }

    /**
     * Clears tariffs, bonus data and tariff options together, so no bonus or option rows are left
     * behind for tariffs that are gone.
     */
    override fun deleteTariffList() {
        tenantDao.deleteTariffList()
        tenantDao.deleteBonusDataList()
        tenantDao.deleteTariffOptionList()
    }

    /**
     * Suspend twin that clears the same three tables in the same order.
     */
    override suspend fun deleteTariffListAsync() {
        tenantDao.deleteTariffListAsync()
        tenantDao.deleteBonusDataListAsync()
        tenantDao.deleteTariffOptionListAsync()
    }

    override fun insertBonusData(bonusData: BonusData) {
        tenantDao.insertBonusData(bonusData)
    }

    override suspend fun insertBonusDataAsync(bonusData: BonusData) {
        tenantDao.insertBonusDataAsync(bonusData)
    }

    override fun updateBonusData(bonusData: BonusData) {
        tenantDao.updateBonusData(bonusData)
    }

    /**
     * Bonus data is looked up by the tariff id it belongs to, not by an id of its own.
     */
    override fun getBonusData(tariffId: String): BonusData? {
        return tenantDao.getBonusData(tariffId)
    }

    override suspend fun getBonusDataAsync(tariffId: String): BonusData? {
        return tenantDao.getBonusDataAsync(tariffId)
    }

    override fun deleteBonusData(bonusData: BonusData) {
        tenantDao.deleteBonusData(bonusData)
    }

    override fun deleteBonusDataList() {
        tenantDao.deleteBonusDataList()
    }

    override suspend fun deleteBonusDataListAsync() {
        tenantDao.deleteBonusDataListAsync()
    }

    override fun insertTariffOption(option: TariffOption) {
        tenantDao.insertTariffOption(option)
    }

    /**
     * Stores only the option's count, keyed by option.id. The rest of the option is not rewritten.
     */
    override fun setTariffOptionSelectedCount(option: TariffOption) {
        tenantDao.setTariffOptionSelectedCount(option.id, option.count)
    }

    /**
     * A null DAO result becomes an empty list.
     */
    override fun getTariffOptionList(tariffId: String): List<TariffOption> {
        return tenantDao.getTariffOptionList(tariffId) ?: emptyList()
    }

    override suspend fun getTariffOptionListAsync(tariffId: String): List<TariffOption> {
        return tenantDao.getTariffOptionListAsync(tariffId) ?: emptyList()
    }

    /**
     * Returns the options the DAO marks as selected for this tariff. carsRequest reads the same
     * DAO query to build its additional_options field.
     */
    override fun getSelectedTariffOptionList(tariffId: String): List<TariffOption> {
        return tenantDao.getSelectedTariffOptionList(tariffId) ?: emptyList()
    }

    /**
     * Overload with no tariff id that returns every stored option. It may return null because it
     * passes the DAO result through unchanged.
     */
    override suspend fun getTariffOptionList(): List<TariffOption>? {
        return tenantDao.getTariffOptionListAsync()
    }

    /**
     * Loads all options and deletes them one call per option. deleteTariffOptionsAsync clears the
     * same options with a single DAO call.
     */
    override fun deleteTariffOptions() {
        val options = tenantDao.getTariffOptionList()
        for (option in options) {
            tenantDao.deleteOption(option)
        }
    }

    override suspend fun deleteTariffOptionsAsync() {
        tenantDao.deleteTariffOptionListAsync()
    }

    override fun insertTariffGroup(tariffGroup: TariffGroup) {
        tenantDao.insertTariffGroup(tariffGroup)
    }

    override fun updateTariffGroup(tariffGroup: TariffGroup) {
        tenantDao.insertTariffGroup(tariffGroup)
    }

    override fun upsertTariffGroup(tariffGroup: TariffGroup) {
        tenantDao.upsertTariffGroup(tariffGroup)
    }

    override fun insertTariffGroupList(groupList: List<TariffGroup>) {
        tenantDao.insertTariffGroupList(groupList)
    }

    /**
     * Overload that looks the group up by a numeric id. The String overload below looks it up by a
     * text id.
     */
    override fun getTariffGroup(groupId: Long): TariffGroup? {
        return tenantDao.getTariffGroup(groupId)
    }

    override fun getTariffGroup(groupId: String): TariffGroup? {
        return tenantDao.getTariffGroup(groupId)
    }

    override fun getTariffGroupList(): List<TariffGroup> {
        return tenantDao.getTariffGroupList()
    }

    override fun deleteTariffGroup(tariffGroup: TariffGroup) {
        tenantDao.deleteTariffGroup(tariffGroup)
    }

    override fun deleteTariffGroup(groupId: Long) {
        tenantDao.deleteTariffGroup(groupId)
    }

    override fun deleteTariffGroup(groupId: String) {
        tenantDao.deleteTariffGroup(groupId)
    }

    override fun deleteTariffGroupList() {
        tenantDao.deleteTariffGroupList()
    }

    override fun insertCarModel(carModel: CarModel) {
        tenantDao.insertCarModel(carModel)
    }

    /**
     * The !! makes this throw NullPointerException when the model has no modelId. Only the checked
     * flag is written, for this tariff and model.
     */
    override fun setCarModelSelectedState(tariffId: String, carModel: CarModel) {
        tenantDao.setCarModelSelectedState(tariffId, carModel.modelId!!, carModel.checked)
    }

    /**
     * Returns only the models flagged as checked for the tariff, and an empty list when the DAO
     * returns null.
     */
    override fun getCheckedCarModelList(tariffId: String): List<CarModel> {
        return tenantDao.getCheckedModelList(tariffId) ?: emptyList()
    }

    override fun getCarModel(modelId: String): CarModel? {
        return tenantDao.getCarModel(modelId)
    }

    override fun getCarList(tariffId: String): List<CarModel> {
        return tenantDao.getModelList(tariffId) ?: emptyList()
    }

    /**
     * Clears the checked flags for one tariff. resetAllCheckedCarModelList clears them for every
     * tariff.
     */
    override fun resetCheckedCarModelList(tariffId: String) {
        tenantDao.resetCheckedCarModelList(tariffId)
    }

    override fun resetAllCheckedCarModelList() {
        tenantDao.resetAllCheckedCarModelList()
    }

    override suspend fun deleteCarModels() {
        tenantDao.deleteModelList()
    }

    /**
     * Requests
     */

        override fun activateReferralSystemRequest(profile: Profile,
                                               referralId: String,
                                               listener: RequestCallbackListener) {
        // The same currentTime string goes into the map and into the call, so the values passed to
        // headers() match the values sent as arguments. Each request method below takes this step.
        val currentTime = Date().time.toString()

        // TreeMap keeps its keys sorted by natural string order, no matter what order they are
        // inserted in. The keys here are already written in that order.
        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone
        encode["referral_id"] = referralId

        // The request runs on a new thread and reports back on the main thread. onPreExecute
        // receives the disposable when the subscription starts, and onPostExecute runs after
        // either success or error. The subscription is added to compositeDisposable so the base
        // class's disposable can release it.
        compositeDisposable.add(clientApi
                .activateReferralSystem(headers(context, profile, encode), currentTime, profile.phone, referralId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Simply forwards to activateReferralCodeRequest with the same arguments.
     */
    override fun activateBonusRequest(profile: Profile, promo: String, listener: RequestCallbackListener) =
        activateReferralCodeRequest(profile, promo, listener)

    override fun activateReferralCodeRequest(profile: Profile,
                                             promo: String,
                                             listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        // The promo code is sent under the key "code". The reply goes through handleResponse.
        val encode = TreeMap<String, String>()
        encode["code"] = promo
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        compositeDisposable.add(clientApi
                .activateReferralSystemCode(headers(context, profile, encode), promo, currentTime, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Only the success and error callbacks run here: this chain has no onPreExecute or
     * onPostExecute and no subscribe or finally hooks.
     */
    override fun mapObjectsRequest(profile: Profile, latLng: LatLng, tariff: Tariff, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["lat"] = latLng.latitude.toString()
        encode["lon"] = latLng.longitude.toString()
        encode["tariff_id"] = tariff.tariffId

        // lat and lon are read back out of the map, so the argument text is exactly the text put
        // into the map. Both !! are safe to pass because the two keys were just set.
        compositeDisposable.add(clientApi
                .getMapObjects(headers(context, profile, encode), currentTime, encode["lat"]!!, encode["lon"]!!, tariff.tariffId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Every optional address field goes through UriUtils.encode before it enters the map, but the
     * ClientApi call receives the raw address values.
     */
    override suspend fun createClientOwnAddress(profile: Profile,
                                                address: Address)
            : RequestResult<ClientOwnAddressUpdateResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["apt"] = UriUtils.encode(address.apt)
        encode["city"] = UriUtils.encode(address.city)
        encode["comment"] = UriUtils.encode(address.comment)
        encode["current_time"] = currentTime
        encode["floor"] = UriUtils.encode(address.floor)
        encode["house"] = UriUtils.encode(address.house)
        encode["housing"] = UriUtils.encode(address.housing)

        // intercom is added to the map only when it is non-null. The raw value, which may be null,
        // is still passed to the call.
        address.intercom?.let {
            encode["intercom"] = UriUtils.encode(it)
        }

        // Backslashes in label, and in street below, become forward slashes only in the map value.
        // For example, "A\B" is stored as "A/B" while the call still sends "A\B".
        encode["label"] = UriUtils.encode(address.label.replace("\\","/"))
        encode["lat"] = UriUtils.encode(address.lat)
        encode["lon"] = UriUtils.encode(address.lon)
        encode["phone"] = profile.phone
        encode["porch"] = UriUtils.encode(address.porch)
        encode["street"] = UriUtils.encode(address.street.replace("\\","/"))
        encode["type"] = address.type

        // lat and lon must be non-null. Otherwise the !! inside the block throws after the map has
        // already been built.
        return safeApiCall(dispatcher) {
            clientApi.createClientOwnAddress(headers(context, profile, encode),
                    address.apt,
                    address.city,
                    address.comment,
                    currentTime,
                    address.floor,
                    address.house,
                    address.housing,
                    address.intercom,
                    address.label,
                    address.lat!!,
                    address.lon!!,
                    profile.phone,
                    address.porch,
                    address.street,
                    address.type)
        }
    }

    /**
     * Builds the map from current_time, the address id and the phone, then passes the same three
     * values to the delete call.
     */
    override suspend fun deleteClientOwnAddress(profile: Profile, addressId: String)
            : RequestResult<ClientOwnAddressUpdateResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["id"] = addressId
        encode["phone"] =  profile.phone

        return safeApiCall(dispatcher) {
            clientApi.deleteClientOwnAddress(headers(context, profile, encode), currentTime, addressId, profile.phone)
        }
    }

    /**
     * The reply is expected to be an AccessibleCarsResponse, which handleResponse passes on as its
     * result.
     */
    override fun getAccessibleCarListRequest(profile: Profile,
                                             tariffId: String,
                                             listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["tariff_id"] = tariffId

        compositeDisposable.add(clientApi
                .getAccessibleCarModelRequest(headers(context, profile, encode), currentTime, tariffId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Returns a Single that has not been subscribed. The caller starts the request by subscribing
     * and is responsible for disposing of it. The other Single-returning methods work the same
     * way.
     */
    override fun getAgreementPage(profile: Profile): Single<AgreementPageResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        return clientApi
                .getAgreementPage(headers(context, profile, encode), currentTime)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The reply reaches the listener as the CallbackToWorkerResponse setResult value, or 0 when
     * the result or that value is null.
     */
    override fun getCallbackToWorker(profile: Profile, orderId: String, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["order_id"] = orderId

        compositeDisposable.add(clientApi
                .getCallbackToWorker(headers(context, profile, encode), currentTime, orderId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                .doFinally { listener.onPostExecute() }
                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Builds the car search request from the tariff, the selected tariff options, the car models
     * to exclude and the payment type, all sent from the given position within a fixed radius.
     */
    override suspend fun carsRequest(profile: Profile,
                                     latLng: LatLng,
                                     exceptCarModels: List<CarModel?>,
                                     tariff: Tariff,
                                     paymentType: String): RequestResult<GetCarsResponse> {
        val currentTime = Date().time.toString()

        // A carClassId of 0 means no class filter. In that case car_class_id is left out of the
        // map and null is passed to the call. For example, a carClassId of 4 is sent as "4".
        var classId: String? = null
        if (tariff.carClassId != 0) {
            classId = tariff.carClassId.toString()
        }
        // CASH and CARD_TERMINAL are sent as they are. Any other payment type, for example "CARD",
        // becomes "NO_CASH".
        var payment: String = paymentType
        if (paymentType != "CASH" && paymentType != "CARD_TERMINAL") {
            payment = "NO_CASH"
        }

        // Each selected option becomes an object with option_id and a quantity given as a string.
        // Two selected units of option "5" produce [{"option_id":"5","quantity":"2"}] before
        // encoding.
        var optionRequest = ""
        val options = JSONArray()
        val tariffId = tariff.tariffId
        // The selected options are read straight from the DAO, so they depend on counts saved
        // earlier through setTariffOptionSelectedCount.
        val selectedTariffOptionList = (tenantDao.getSelectedTariffOptionList(tariffId) ?: emptyList())
        for (option in selectedTariffOptionList) {
            val `object` = JSONObject()
            `object`.put("option_id", option.optionId)
            `object`.put("quantity", option.count.toString())
            options.put(`object`)
        }
        // With no selected options, additional_options stays an empty string rather than an
        // encoded empty array.
        if (selectedTariffOptionList.isNotEmpty()) {
            optionRequest = UriUtils.encode(options.toString())
        }

        val encode = TreeMap<String, String>()
        encode["additional_options"] = optionRequest
        if (classId != null) {
            encode["car_class_id"] = classId
        }
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        // Nulls and models with a null or empty modelId are dropped, so only real ids are sent.
        // The ?: "" cannot apply after that filter.
        val carModels = exceptCarModels
                .filter { !it?.modelId.isNullOrEmpty() }
                .map { it?.modelId ?: "" }
        val convertListToString = CollectionHelper.convertListToString(carModels, false)
        var exceptCarModelsString = ""
        // The joined id string is URL-encoded as UTF-8 on Dispatchers.IO. An empty model list
        // leaves except_car_models as an empty string.
        if (carModels.isNotEmpty()) {
            exceptCarModelsString = withContext(Dispatchers.IO) {
                URLEncoder.encode(convertListToString, "UTF-8")
            }
        }
        encode["except_car_models"] = exceptCarModelsString
        encode["from_lat"] = latLng.latitude.toString()
        encode["from_lon"] = latLng.longitude.toString()
        encode["payment"] = payment
        // The radius "3000" is written here and passed again as a literal in the call below, so
        // the two must change together.
        encode["radius"] = "3000"
        // The !! throws NullPointerException when the tariff has no positionId, before any request
        // is sent.
        encode["worker_position"] = tariff.positionId!!

        // classId may be null here, in which case it was also left out of the map.
        return safeApiCall(dispatcher) {
            clientApi.carsRequest(headers(context, profile, encode),
                    optionRequest,
                    classId,
                    profile.cityId,
                    currentTime,
                    exceptCarModelsString,
                    latLng.latitude.toString(),
                    latLng.longitude.toString(),
                    payment,
                    "3000",
                    tariff.positionId)
        }
    }

    /**
     * Single form of the history-address request. It takes city_id, current_time and phone, and
     * the caller subscribes to it.
     */
    override fun getClientHistoryAddress(profile: Profile): Single<ClientHistoryAddressesResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        return clientApi
                .getClientHistoryAddress(headers(context, profile, encode), profile.cityId, currentTime, profile.phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Listener form of the same request, with the reply routed through the
     * ClientHistoryAddressesResponse branch of handleResponse.
     */
    override fun getClientHistoryAddress(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        encode["phone"] =  profile.phone

        compositeDisposable.add(clientApi
                                .getClientHistoryAddress(headers(context, profile, encode), profile.cityId, currentTime, profile.phone)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Suspend form. It uses the separate historyAddressListRequest endpoint method with the same
     * three fields.
     */
    override suspend fun historyAddressRequest(profile: Profile)
            : RequestResult<ClientHistoryAddressesResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        return safeApiCall(dispatcher) {
            clientApi.historyAddressListRequest(headers(context, profile, encode), profile.cityId, currentTime, profile.phone)
        }
    }

    /**
     * Sends only current_time and phone, with no city id.
     */
    override suspend fun favoriteAddressRequest(profile: Profile)
            : RequestResult<ClientOwnAddressResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        return safeApiCall(dispatcher) {
            clientApi.favoriteAddressRequest(headers(context, profile, encode), currentTime, profile.phone)
        }
    }

    /**
     * Single form. Own addresses are keyed by phone alone, with no city id.
     */
    override fun getClientOwnAddresses(profile: Profile): Single<ClientOwnAddressResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        return clientApi
            .getClientOwnAddresses(headers(context, profile, encode), currentTime, profile.phone)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Listener form of the same request, with the reply handled by the ClientOwnAddressResponse
     * branch.
     */
    override fun getClientOwnAddresses(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] =  profile.phone

        compositeDisposable.add(clientApi
                                .getClientOwnAddresses(headers(context, profile, encode), currentTime, profile.phone)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * The listener receives result.clientProfile on success, or a ResponseError when that profile
     * is null.
     */
    override fun getClientProfile(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        compositeDisposable.add(clientApi
                                .getClientProfile(headers(context, profile, encode), currentTime, profile.phone)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Sends only current_time. The Single is returned unsubscribed.
     */
    override fun getConfidentialPage(profile: Profile): Single<ConfidentialPageResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        return clientApi
                .getConfidentialPage(headers(context, profile, encode), currentTime)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * On success the listener receives two values, the android link and then the ios link.
     */
    override fun getDownloadLinks(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        compositeDisposable.add(clientApi
                                .getDownloadLinks(headers(context, profile, encode), currentTime)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Sends only current_time. The caller subscribes to the returned Single.
     */
    override fun getInfoPage(profile: Profile): Single<CompanyInfoResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        return clientApi
                .getInfoPage(headers(context, profile, encode), currentTime)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The reply is handled by handleResponse, which matches it against the response types it
     * knows.
     */
    override fun getReferralSystemList(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime
        encode["phone"] = profile.phone

        compositeDisposable.add(clientApi
                                .getReferralSystemList(headers(context, profile, encode), currentTime, profile.phone)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * The map and the call both carry client_id, current_time and the sum string as given.
     */
    override suspend fun getRefillPersonalLink(profile: Profile, sum: String)
            : RequestResult<GetRefillPersonalResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["client_id"] = profile.clientId
        encode["current_time"] = currentTime
        encode["sum"] = sum

        return safeApiCall(dispatcher) {
            clientApi.getRefillPersonalLink(headers(context, profile, encode), profile.clientId, currentTime, sum)
        }
    }

    /**
     * A null or empty phone is sent as null and left out of the map. Tariffs can therefore be
     * requested before a phone is known. No pre- or post-execute callbacks run.
     */
    override fun getTariffList(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        var phone: String? = profile.phone
        if (phone.isNullOrEmpty()) phone = null

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime

        if (phone != null)
            // profile.phone is known to be non-empty at this point, so it holds the same value as
            // phone.
            encode["phone"] = profile.phone

        compositeDisposable.add(clientApi
                                .getTariffList(headers(context, profile, encode), profile.cityId, currentTime, phone)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Suspend form with the same phone rule as getTariffList: phone is sent only when it is not
     * empty.
     */
    override suspend fun tariffListRequest(profile: Profile): RequestResult<TariffListResponse> {
        val currentTime = Date().time.toString()

        var phone: String? = profile.phone
        if (phone.isNullOrEmpty()) phone = null

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime

        if (phone != null)
            encode["phone"] = phone

        return safeApiCall(dispatcher) {
            clientApi.tariffListRequest(headers(context, profile, encode), profile.cityId, currentTime, phone)
        }
    }

    /**
     * Fetches the city's whole tariff list without a phone and returns the one entry whose id
     * matches, converted by the mapper into the cached Tariff model.
     */
    override suspend fun getTariffListRequest(profile: Profile, tariffId: String): Tariff {
        return suspendCoroutine { continuation ->
            launch(Dispatchers.IO) {
                try {
                    val currentTime = Date().time.toString()

                    val encode = TreeMap<String, String>()
                    encode["city_id"] = profile.cityId
                    encode["current_time"] = currentTime

                    val response = clientApi.tariffListRequest(headers(context, profile, encode), profile.cityId, currentTime, null)
                    // A null result throws NullPointerException, and no matching id throws
                    // NoSuchElementException. Both go to resumeWithException.
                    val tariffResponse = response.result!!.first { it.tariffId == tariffId }
                    continuation.resume(tariffResponseToTariffMapper.responseToCached(tariffResponse))
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Sends city_id and current_time. The reply is expected in the TariffGroupListResponse branch
     * of handleResponse.
     */
    override fun getTariffGroupList(profile: Profile, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime

        compositeDisposable.add(clientApi
                                .getTariffGroupList(headers(context, profile, encode), profile.cityId, currentTime)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Needs only current_time. The profile is used just for the headers.
     */
    override suspend fun getTenantCity(profile: Profile)
            : RequestResult<TenantCityResult> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        return safeApiCall(dispatcher) {
            clientApi.getTenantCityList(headers(context, profile, encode), currentTime)
        }
    }

    /**
     * Needs only current_time and wraps the reply in a RequestResult.
     */
    override suspend fun getSettingsRequest(profile: Profile): RequestResult<SettingsResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["current_time"] = currentTime

        return safeApiCall(dispatcher) {
            clientApi.getSettings(headers(context, profile, encode), currentTime)
        }
    }

    /**
     * Stories are requested per city through profile.cityId.
     */
    override suspend fun getStoryListRequest(profile: Profile): RequestResult<GetStoryListResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime

        return safeApiCall(dispatcher) {
            clientApi.getStoryListRequest(headers(context, profile, encode), profile.cityId, currentTime)
        }
    }

    /**
     * Same field handling as createClientOwnAddress, with the address id added under "id". lat and
     * lon must not be null.
     */
    override suspend fun updateClientAddressRequest(profile: Profile,
                                                    address: Address,
                                                    addressId: String)
            : RequestResult<ClientOwnAddressUpdateResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["apt"] = UriUtils.encode(address.apt)
        encode["city"] = UriUtils.encode(address.city)
        encode["comment"] = UriUtils.encode(address.comment)
        encode["current_time"] = currentTime
        encode["floor"] = UriUtils.encode(address.floor)
        encode["house"] = UriUtils.encode(address.house)
        encode["housing"] = UriUtils.encode(address.housing)
        encode["id"] = addressId

        // intercom goes into the map only when present. The call itself still receives the raw
        // value, which may be null.
        if (address.intercom != null) {
            encode["intercom"] = UriUtils.encode(address.intercom)
        }

        // Backslash-to-slash replacement affects only the map values. The call sends the label and
        // street unchanged.
        encode["label"] = UriUtils.encode(address.label.replace("\\","/"))
        encode["lat"] = UriUtils.encode(address.lat)
        encode["lon"] = UriUtils.encode(address.lon)
        encode["phone"] = profile.phone
        encode["porch"] = UriUtils.encode(address.porch)
        encode["street"] = UriUtils.encode(address.street.replace("\\","/"))
        encode["type"] = address.type

        return safeApiCall(dispatcher) {
            clientApi.updateClientOwnAddress(headers(context, profile, encode),
                    address.apt,
                    address.city,
                    address.comment,
                    currentTime,
                    address.floor,
                    address.house,
                    address.housing,
                    addressId,
                    address.intercom,
                    address.label,
                    address.lat!!,
                    address.lon!!,
                    profile.phone,
                    address.porch,
                    address.street,
                    address.type)
        }
    }

    /**
     * Of the map values, only device_name goes through UriUtils.encode. The call receives the raw
     * deviceName.
     */
    override suspend fun updatePushTokenRequest(profile: Profile,
                                                cityId: String,
                                                deviceName: String,
                                                servicePush: String,
                                                token: String,
                                                uuid: String)
            : RequestResult<UpdatePushTokenResponse> {

        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = cityId
        encode["current_time"] = currentTime
        encode["device_name"] = UriUtils.encode(deviceName)
        encode["push_token"] = token
        encode["service_push"] = servicePush
        encode["uuid"] = uuid

        return safeApiCall(dispatcher) {
            clientApi.updatePushToken(headers(context, profile, encode),
                    cityId,
                    currentTime,
                    deviceName,
                    token,
                    servicePush,
                    uuid)
        }
    }

    /**
     * type is optional. When it is null it is left out of the map and passed to getNews as null.
     */
    override fun requestNewsList(profile: Profile, page: String, type: String?, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        encode["page"] = page

        if (type != null) {
            encode["type"] = type
        }

        compositeDisposable.add(clientApi
                                .getNews(headers(context, profile, encode), profile.cityId, currentTime, page, type)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * The coroutine is launched on Dispatchers.IO. The caller is resumed with the mapped news
     * list, or with the exception thrown.
     */
    override suspend fun requestNewsListAsync(profile: Profile, page: String, type: String?): List<News> {
        return suspendCoroutine { continuation ->
            launch(Dispatchers.IO) {
                try {
                    val currentTime = Date().time.toString()

                    val encode = TreeMap<String, String>()
                    encode["city_id"] = profile.cityId
                    encode["current_time"] = currentTime
                    encode["page"] = page

                    if (type != null) {
                        encode["type"] = type
                    }

                    val response = clientApi.getNewsRequest(headers(context, profile, encode), profile.cityId, currentTime, page, type)
                    // A null result or a null list gives an empty list. Otherwise each item is
                    // converted to the cached News model.
                    val newsList = response.result?.list?.map { newsItemToNewsMapper.responseToCached(it) } ?: emptyList()
                    continuation.resume(newsList)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Here type is required and always goes into the map. The reply is wrapped in a RequestResult.
     */
    override suspend fun requestNewsListRequest(profile: Profile, page: String, type: String)
            : RequestResult<ProviderNewsListResponse> {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime
        encode["page"] = page
        encode["type"] = type

        return safeApiCall(dispatcher) {
            clientApi.getNewsRequest(headers(context, profile, encode), profile.cityId, currentTime, page, type)
        }
    }

    /**
     * newsId goes only to the call, not into the map, which holds just city_id and current_time.
     */
    override fun requestNews(profile: Profile, newsId: String, listener: RequestCallbackListener) {
        val currentTime = Date().time.toString()

        val encode = TreeMap<String, String>()
        encode["city_id"] = profile.cityId
        encode["current_time"] = currentTime

        compositeDisposable.add(clientApi
                                .getSingleNews(headers(context, profile, encode), newsId, profile.cityId, currentTime)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disposable -> listener.onPreExecute(disposable) }
                                .doFinally { listener.onPostExecute() }
                                .subscribe({ response -> handleResponse(listener, response) }) { error -> listener.onError(error) })
    }

    /**
     * Passes replies from the RxJava chains to the listener according to their response type. The
     * when has no else branch, so a successful reply of any other type triggers no callback at
     * all.
     */
    override fun handleResponse(listener: RequestCallbackListener, response: BaseResponse) {
        // A code of 0 means success. Any other code becomes a ResponseError carrying the reply's
        // info and code.
        if (response.code == 0) {
            when (response) {
                is AccessibleCarsResponse -> {
                    listener.onSuccess(response.result)
                }
                is DownloadLinksResponse -> {
                    // When a successful reply has a null result, it is reported as an error that
                    // still carries code 0.
                    val result = response.result
                    if (result != null) {
                        listener.onSuccess(result.android, result.ios)
                    }
                    else listener.onError(ResponseError(response.info, response.code))
                }
                is TariffListResponse -> {
                    listener.onSuccess(response.result)
                }
                is TariffGroupListResponse -> {
                    listener.onSuccess(response.result)
                }
                is ReferralSystemResponse -> {
                    // A null result is reported as a ResponseError carrying the reply's info and
                    // its code of 0.
                    if (response.result != null)
                        listener.onSuccess(response.result)
                    else
                        listener.onError(ResponseError(response.info, response.code))
                }
                is GetCarsResponse -> {
                    // A null result gives an empty car list instead of an error.
                    listener.onSuccess(response.result?.cars ?: emptyList())
                }
                is GetMapObjectsResponse -> {
                    listener.onSuccess(response.result)
                }
                is ClientHistoryAddressesResponse -> {
                    listener.onSuccess(response.result)
                }
                is ClientOwnAddressResponse -> {
                    listener.onSuccess(response.result)
                }
                is ClientProfileResponse -> {
                    // A missing result or profile is reported as an error, not as a null success.
                    val profile = response.result?.clientProfile
                    if (profile != null)
                        listener.onSuccess(profile)
                    else
                        listener.onError(ResponseError(response.info, response.code))
                }
                is ReferralListResponse -> {
                    // A null result or a null referralSystem list becomes a ResponseError.
                    val referralList = response.result?.referralSystem
                    if (referralList != null)
                        listener.onSuccess(referralList)
                    else
                        listener.onError(ResponseError(response.info, response.code))
                }
                is TariffListResponse -> {
                    listener.onSuccess(response.result)
                }
                is TenantCityResult -> {
                    // On success the listener receives only cityList from the result, not the
                    // whole result.
                    if (response.result != null)
                        listener.onSuccess(response.result!!.cityList)
                    else
                        listener.onError(ResponseError(response.info, response.code))
                }
                is PingResponse -> {
                    // A missing result or time is reported as the time value 0L.
                    listener.onSuccess(response.result?.time ?: 0L)
                }
                is ReferralListResponse -> {
                    listener.onSuccess(response.result?.referralSystem ?: emptyList())
                }
                is ActivateReferralSystemResponse -> {
                    // With a null result, neither onSuccess nor onError is called.
                    response.result?.let {
                        // isActivate is passed as text, and the code is passed only when
                        // isActivate is 1. For example, isActivate 0 gives ("0", "") and
                        // isActivate 1 with code "X7" gives ("1", "X7").
                        listener.onSuccess("${it.isActivate}", if (it.isActivate == 1) it.code ?: "" else "")
                    }
                }
                is CallbackToWorkerResponse -> {
                    // A missing result or setResult is reported as 0.
                    listener.onSuccess(response.result?.setResult ?: 0)
                }
                is ProviderNewsListResponse -> {
                    // The !! throws NullPointerException when result is null. That exception is
                    // thrown inside the subscribe success handler, not passed to onError here.
                    listener.onSuccess(response.result!!.list, response.result!!.meta)
                }
                is ProviderNewsResponse -> {
                    // A null result is turned into a ResponseError. Otherwise the whole result
                    // object is delivered.
                    if (response.result != null)
                        listener.onSuccess(response.result!!)
                    else
                        listener.onError(ResponseError(response.info, response.code))
                }
            }
        } else listener.onError(ResponseError(response.info, response.code))
    }
}
