/*
 * Declares the contract for tenant-level data: cities and their contacts, app and screen
 * configuration, tariffs with their groups, options, car models and bonus data, news, referrals
 * and the client's addresses. Most calls that carry a Profile come in three shapes: suspend
 * functions returning RequestResult, RxJava Single results, and methods returning nothing that
 * report through a RequestCallbackListener. Several operations are offered in more than one of
 * these shapes, and several local operations have both a suspend and a plain variant. Methods that
 * take no Profile return or change model objects directly.
 */
package com.braderel.pro.data.repository.tenant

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
import com.braderel.pro.data.network.response.ClientHistoryAddressesResponse
import com.braderel.pro.data.network.response.ClientOwnAddressResponse
import com.braderel.pro.data.network.response.GetCarsResponse
import com.braderel.pro.data.network.response.profile.GetRefillPersonalResponse
import com.braderel.pro.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import com.braderel.pro.data.network.response.tenant.CompanyInfoResponse
import com.braderel.pro.data.network.response.tenant.GetStoryListResponse
import com.braderel.pro.data.network.response.tenant.SettingsResponse
import com.braderel.pro.data.network.response.tenant.TenantCityResult
import com.braderel.pro.data.network.response.tenant.UpdatePushTokenResponse
import com.braderel.pro.data.network.response.tenant.info_pages.AgreementPageResponse
import com.braderel.pro.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import com.braderel.pro.data.repository.BaseRepository

import io.reactivex.Single

/**
 * Extends BaseRepository, so any implementation must also provide that interface's members
 * alongside the ones declared here.
 */
interface TenantRepository: BaseRepository  {
    /**
     * The outcome comes back wrapped in RequestResult rather than through a listener, and the
     * Profile is the only input.
     */
    suspend fun getTenantCity(profile: Profile): RequestResult<TenantCityResult>
    /**
     * Returns a nullable AppConfig, while getAppConfiguration just below returns a non-null one,
     * so only this variant lets a caller see that no configuration is available.
     */
    suspend fun appConfiguration(): AppConfig?
    fun getAppConfiguration(): AppConfig
    fun insertAppConfig(config: AppConfig)
    /**
     * Returns nothing, so the tariff list reaches the caller only through the listener; the
     * no-argument getTariffList further down returns the list directly.
     */
    fun getTariffList(profile: Profile, listener: RequestCallbackListener)
    /**
     * Returns a non-null list, as the blocking getTariffList() does.
     */
    suspend fun getTariffListAsync(): List<Tariff>
    /**
     * As an RxJava Single, the response reaches a subscriber as exactly one success value or one
     * error.
     */
    fun getInfoPage(profile: Profile): Single<CompanyInfoResponse>
    /**
     * Looked up by a Long, the same type insertScreenConfig returns; the nullable result means
     * callers must handle a missing config.
     */
    fun getScreenConfig(id: Long): ScreenConfig?
    fun getTariffList(): List<Tariff>
    fun getConfidentialPage(profile: Profile): Single<ConfidentialPageResponse>
    /**
     * Keyed by a String configId, as getBlock is, unlike getScreenConfig which takes a Long.
     */
    fun getScreenCity(configId: String): ScreenCity?
    suspend fun getStoryListRequest(profile: Profile): RequestResult<GetStoryListResponse>
    fun getNews(newsId: String): News?
    fun getCity(cityId: String): City?
    suspend fun getSettingsRequest(profile: Profile): RequestResult<SettingsResponse>
    /**
     * Five of the six parameters are plain Strings in a row, so the compiler cannot catch
     * arguments passed in the wrong order; match cityId, deviceName, servicePush, token and uuid
     * by position with care.
     */
    suspend fun updatePushTokenRequest(profile: Profile, cityId: String, deviceName: String, servicePush: String, token: String, uuid: String): RequestResult<UpdatePushTokenResponse>
    /**
     * History addresses can be fetched three ways: this Single, the listener overload and the
     * suspend historyAddressRequest.
     */
    fun getClientHistoryAddress(profile: Profile): Single<ClientHistoryAddressesResponse>
    fun getBlock(configId: String): ScreenBlock?
    fun getTariffListFull(): List<Tariff>
    fun insertScreenConfig(config: ScreenConfig): Long
    fun getClientProfile(profile: Profile, listener: RequestCallbackListener)
    fun getSelectedTariffOptionList(tariffId: String): List<TariffOption>
    fun insertScreenCity(city: ScreenCity)
    suspend fun tariffListRequest(profile: Profile): RequestResult<TariffListResponse>
    fun insertBlock(block: ScreenBlock)
    fun getClientHistoryAddress(profile: Profile, listener: RequestCallbackListener)
    fun getAgreementPage(profile: Profile): Single<AgreementPageResponse>
    fun getTariffGroupList(): List<TariffGroup>?
    fun getClientOwnAddresses(profile: Profile, listener: RequestCallbackListener)
    fun getClientOwnAddresses(profile: Profile): Single<ClientOwnAddressResponse>
    suspend fun historyAddressRequest(profile: Profile): RequestResult<ClientHistoryAddressesResponse>
    suspend fun favoriteAddressRequest(profile: Profile): RequestResult<ClientOwnAddressResponse>
    fun getNewsList(): List<News>?
    fun getCityContacts(cityId: String?): List<CityContact>
    fun getTariffGroupList(profile: Profile, listener: RequestCallbackListener)
    /**
     * Overloaded with getTariffGroup(groupId: Long); the static type of the argument decides which
     * lookup runs.
     */
    fun getTariffGroup(groupId: String): TariffGroup?
    suspend fun createClientOwnAddress(profile: Profile, address: Address): RequestResult<ClientOwnAddressUpdateResponse>
    suspend fun deleteClientOwnAddress(profile: Profile, addressId: String): RequestResult<ClientOwnAddressUpdateResponse>
    suspend fun updateClientAddressRequest(profile: Profile, address: Address, addressId: String): RequestResult<ClientOwnAddressUpdateResponse>
    fun insertBonusData(bonusData: BonusData)
    suspend fun insertBonusDataAsync(bonusData: BonusData)
    fun getDownloadLinks(profile: Profile, listener: RequestCallbackListener)
    fun getTariffListOfGroup(groupId: String): List<Tariff>
    fun getCityTariffList(cityId: String): List<Tariff>?
    fun getCheckedCarModelList(tariffId: String): List<CarModel>
    suspend fun getRefillPersonalLink(profile: Profile, sum: String): RequestResult<GetRefillPersonalResponse>
    /**
     * type may be null here and in requestNewsListAsync, but requestNewsListRequest requires a
     * non-null String; page is a String in all three.
     */
    fun requestNewsList(profile: Profile, page: String, type: String?, listener: RequestCallbackListener)
    suspend fun requestNewsListAsync(profile: Profile, page: String, type: String?): List<News>
    suspend fun requestNewsListRequest(profile: Profile, page: String, type: String): RequestResult<ProviderNewsListResponse>
    /**
     * This no-argument form is a suspend call with a nullable list, while the tariffId overload
     * below is not suspend and returns a non-null list.
     */
    suspend fun getTariffOptionList(): List<TariffOption>?
    fun getTariffOptionList(tariffId: String): List<TariffOption>
    suspend fun getTariffOptionListAsync(tariffId: String): List<TariffOption>
    fun updateTariffGroup(tariffGroup: TariffGroup)
    fun getCarList(tariffId: String): List<CarModel>?
    suspend fun saveCityList(cityList: List<City>): Boolean
    fun saveCityContactList(contactList: List<CityContact>)
    suspend fun deleteCityList()
    fun getReferralList(): List<Referral>?
    fun getReferralSystemList(profile: Profile, listener: RequestCallbackListener)
    suspend fun insertTariffList(tariffList: List<Tariff>)
    fun updateNews(news: News)
    fun insertNews(news: News)
    fun insertReferral(referral: Referral)
    fun activateReferralCodeRequest(profile: Profile, promo: String, listener: RequestCallbackListener)
    fun activateReferralSystemRequest(profile: Profile, referralId: String, listener: RequestCallbackListener)
    fun deleteReferral(referralId: String)
    fun getTariff(tariffId: String): Tariff?
    fun setCarModelSelectedState(tariffId: String, carModel: CarModel)
    fun insertCarModel(carModel: CarModel)
    fun requestNews(profile: Profile, newsId: String, listener: RequestCallbackListener)
    fun getCarModel(modelId: String): CarModel?
    suspend fun insertTariffAsync(tariff: Tariff)
    /**
     * One of three deleteTariffGroup overloads: by object, by String groupId and by Long groupId.
     */
    fun deleteTariffGroup(tariffGroup: TariffGroup)
    fun insertTariffGroup(tariffGroup: TariffGroup)
    fun deleteTariffGroup(groupId: String)
    fun deleteNews(news: News)
    fun getAccessibleCarListRequest(profile: Profile, tariffId: String, listener: RequestCallbackListener)
    fun deleteNews(newsId: String)
    fun getCityContact(cityId: String, type: String): CityContact?
    fun updateReferral(referral: Referral)
    fun getReferralByCity(cityId: String): Referral?
    fun getCallbackToWorker(profile: Profile, orderId: String, listener: RequestCallbackListener)
    /**
     * Reports a Boolean like saveCityList, while saveCityContactList returns nothing.
     */
    suspend fun saveCityAndContactListTransaction(cityList: List<City>): Boolean
    fun insertTariffGroupList(groupList: List<TariffGroup>)
    suspend fun getTariffAsync(tariffId: String): Tariff?
    fun getReferral(referralId: String): Referral?
    fun getTenantCityList(): List<City>
    suspend fun getTenantCityListAsync(): List<City>
    fun getTariffGroup(groupId: Long): TariffGroup?
    fun getBonusData(tariffId: String): BonusData?
    suspend fun getBonusDataAsync(tariffId: String): BonusData?
    fun activateBonusRequest(profile: Profile, promo: String, listener: RequestCallbackListener)
    fun resetCheckedCarModelList(tariffId: String)
    fun resetAllCheckedCarModelList()
    fun deleteTariffGroup(groupId: Long)
    fun deleteTariffList()
    fun clearBlockList()
    fun clearScreenConfigList()
    fun clearScreenCityList()
    /**
     * exceptCarModels is a List<CarModel?>, so its elements may be null and implementations must
     * tolerate them; paymentType is a free String.
     */
    suspend fun carsRequest(profile: Profile, latLng: LatLng, exceptCarModels: List<CarModel?>, tariff: Tariff, paymentType: String): RequestResult<GetCarsResponse>
    /** The docks and boats of a boat tariff around a point, delivered as GetMapObjects. */
    fun mapObjectsRequest(profile: Profile, latLng: LatLng, tariff: Tariff, listener: RequestCallbackListener)
    fun updateBonusData(bonusData: BonusData)
    fun insertTariff(tariff: Tariff)
    fun updateTariff(tariff: Tariff)
    /**
     * Sits beside separate insertNews and updateNews; tariff groups have the same insert, update
     * and upsert trio.
     */
    fun upsertNews(news: News)
    fun upsertTariffGroup(tariffGroup: TariffGroup)
    fun deleteProviderBannerList()
    fun deleteBonusData(bonusData: BonusData)
    /**
     * Takes no separate count argument; the option object is the only input.
     */
    fun setTariffOptionSelectedCount(option: TariffOption)
    fun insertTariffOption(option: TariffOption)
    /**
     * Several deletes have suspend and plain variants, such as this pair and deleteBonusDataList
     * with deleteBonusDataListAsync.
     */
    suspend fun deleteTariffOptionsAsync()
    fun deleteTariffOptions()
    fun deleteTariffGroupList()
    suspend fun deleteNewsList()
    fun deleteReferralList()
    suspend fun deleteBonusDataListAsync()
    fun deleteBonusDataList()
    suspend fun deleteTariffListAsync()
    suspend fun deleteCarModels()
    /**
     * Returns a single nullable Tariff rather than a RequestResult, so the type alone does not
     * distinguish a failed request from a tariff that is absent.
     */
    suspend fun getTariffListRequest(profile: Profile, tariffId: String): Tariff?

}
