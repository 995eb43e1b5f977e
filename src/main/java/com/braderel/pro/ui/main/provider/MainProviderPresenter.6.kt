package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import java.util.Date

/**
 * Presenter for the provider main screen. It keeps the order's provider address, the selected
 * address, the cart, the news and the tariff in step, and reports back through viewState.
 */
class MainProviderPresenter(
    val context: Context,
    val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    val preferencesHelper: PreferencesHelper,
    private val newsItemToNewsMapper: NewsItemToNewsMapper,
    private val UI: CoroutineDispatcher
) : MvpPresenter<MainProviderView>() {

    lateinit var profile: Profile
    private var tariffId: String? = null
    private var providerId: String? = null

    lateinit var order: Order

    private var cityIdWasChanged: Boolean = false

    private var currentCity: City? = null

    fun handleSelectedAddress(address: Address, providerAddressId: String?, isFromReverse: Boolean) {

        var selectedProviderAddressId = providerAddressId

        // order is lateinit and must be set before this runs. A missing delivery type counts as
        // delivery.
        val deliveryType = order.deliveryType ?: "delivery"

        val isDelivery = deliveryType == "delivery"

        // Copied into a local val so the null checks below smart-cast. A var property cannot be
        // smart-cast.
        val providerId = providerId
//        without a given provider address pick one:
//        if the provider has polygons then take the address whose polygon holds the location
//        else find nearest address
        if (providerId != null && selectedProviderAddressId == null) {
            // With an empty address no provider address is picked, so selectedProviderAddressId
            // stays null.
            if (!address.isAddressEmpty()) {
                if (checkIfProviderAddressesHasPolygons(providerId.toString())) {
                    var providerAddressList = getProviderAddresses(providerId.toString())
                    var newProviderAddressId = shopRepository.getProviderAddressIdPolygonForSelectedLocation(
                        providerAddressList,
                        address,
                        deliveryType
                    )

                    // If no polygon holds the location, the id stays null and the later branches
                    // treat it as having no provider address.
                    if (newProviderAddressId != null) {
                        selectedProviderAddressId = newProviderAddressId
                    }
                } else {
                    var selectedProviderAddress = getNearestAddress(providerId.toString(), address)
                    if (selectedProviderAddress != null) {
                        selectedProviderAddressId = selectedProviderAddress.addressId
                        // Only this nearest-address path writes order.providerAddressId here. The
                        // polygon path sets just the local id.
                        order.providerAddressId = selectedProviderAddress.addressId
                        setSelectedAddress(selectedProviderAddress)
                    }
                }
            }
        }

        // Being outside the city wins over every other check. The popup is shown, but the address
        // is still applied below.
        if (providerId != null && !checkIfAddressIsOnCity(address.location)) {
            val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
            viewState.showPopup(errorMessage)

                // The third argument is true when remainders are not available for the new address
                // id.
                setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))

        } else if (providerId != null && selectedProviderAddressId != null
            && !checkIfProviderAddressesHasPolygons(providerId) && checkIfProviderAddressesEnabled(
                selectedProviderAddressId
            )
        ) {

                setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))

        } else {
//            if user selects a new address in a different city clear the cart and set up the new location
            val addressIsInDifferentCity = checkIfAddressInDifferentCity(address.location)
            // A reverse-geocoded address never resets the city, even if it lies in another city.
            if (addressIsInDifferentCity && !isFromReverse) {
                // tariffListRequest clears this flag once the tariff has loaded.
                cityIdWasChanged = true
                // The cart is keyed by tariff. With no tariffId nothing is cleared.
                tariffId?.let { clearCart(it) }
                locationSetup(address.location, false)
                viewState.updateBottomContainer(false)

            } else {

                if (selectedProviderAddressId != null && providerId != null) {

                    var newProviderAddress = shopRepository.getProviderAddress(selectedProviderAddressId)
                    val isPolygonsExist = checkIfProviderAddressesHasPolygons(providerId)
                    val isPolygonsContainSelectedLocation = checkIfProviderAddressPolygonsContainsSelectedLocation(
                        selectedProviderAddressId,
                        address
                    )

                    // Polygons only restrict delivery. Pickup skips this error.
                    if (isPolygonsExist && !isPolygonsContainSelectedLocation && isDelivery) {
                        val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        viewState.showPopup(errorMessage)
                    } else if (checkIfProviderAddressesEnabled(selectedProviderAddressId)) {
                        updateOrderProviderAddressId(selectedProviderAddressId)
                    } else {
                        // The provider's own disabled message is preferred. The isNullOrEmpty
                        // check makes the !! below non-null.
                        val errorMessage = if (!newProviderAddress?.disabledAddressMessage.isNullOrEmpty()) {
                            newProviderAddress?.disabledAddressMessage!!
                        } else {
                            context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        }
                        viewState.showPopup(errorMessage)
                    }
                    // The address is applied even after an error popup in the branches above.
                    setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))
                } else {
                    setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))

                    if (providerId != null) {
                        val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        viewState.showPopup(errorMessage)
                    }

                }
            }

        }


    }

    fun getCityContact(): List<CityContact> {
        return tenantRepository.getCityContacts(currentCity?.cityId)
    }

    private fun getProviderAddresses(providerId: String): List<ProviderAddress> {
        var providerAddressList = shopRepository.getProviderAddressList(providerId).toMutableList()

        // One repository call per address to load its polygons.
        providerAddressList.forEach {
            it.polygons = shopRepository.getProviderAddressPolygonList(it.addressId)
        }

        return providerAddressList
    }

    fun getNearestAddress(providerId: String, location: LatLng): ProviderAddress? {
        return shopRepository.getNearestProviderAddress(providerId, location)
    }

    fun getNearestAddress(providerId: String, address: Address): ProviderAddress? {
        return if (!address.isAddressEmpty()) {
            shopRepository.getNearestProviderAddress(providerId, address.location)
        } else {
            null
        }
    }

    fun getCart(tariffId: String): List<CartItem> {
        return shopRepository.getCartList(tariffId)
    }

    fun getSummaryCost(tariffId: String): Double {
        return shopRepository.getCartSummaryCost(tariffId)
    }
    private suspend fun requestNewsList() {
        // The cache is wiped before the request. After a Warning or an Error it stays empty.
        tenantRepository.deleteNewsList()

        val response = tenantRepository.requestNewsListRequest(profile, "1", "news")
        when (response) {
            is RequestResult.Success -> {
                // Assumes the success payload is a ProviderNewsListResponse, or the cast throws. A
                // null list leaves the view untouched.
                val responseList = (response.data as ProviderNewsListResponse).result?.list
                if (responseList != null) {
                    val newsList = newsItemToNewsMapper.responseToCachedList(responseList)
                    for (news in newsList) {
                        news.type = "news"
                        tenantRepository.upsertNews(news)
                    }
                    if (newsList.isNotEmpty()) {
                        // A title row plus at most five items. For example, 8 news give 6 rows.
                        setNewsList(
                            (listOf(ViewHolderFactory.FullSpanTitle(context.getString(R.string.news)))
                                    + newsList.take(5)).toMutableList()
                        )
                    } else {
                        getNewsList().clear()
                    }

                    // Only the view call switches to the UI dispatcher. The request and the cache
                    // writes run on the caller's dispatcher.
                    withContext(UI) {
                        viewState.newsListUiUpdate(itemsCountForNews)
                    }
                }
            }
            is RequestResult.Warning -> {
                FirebaseCrashlytics.getInstance().log(response.info)
            }
            is RequestResult.Error -> {
                response.throwable.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
            }
        }
    }

    private suspend fun requestPromoNewsList() {
        // Banners are wiped before the request, the same as the news cache.
        tenantRepository.deleteProviderBannerList()

        val response = tenantRepository.requestNewsListRequest(profile, "1", "promo")
        when (response) {
            is RequestResult.Success -> {
                val responseList = (response.data as ProviderNewsListResponse).result?.list
                if (responseList != null) {
                    val newsList = newsItemToNewsMapper.responseToCachedList(responseList)
                    if (newsList.isEmpty()) {
                        setBannerList(ArrayList())
                    } else {
                        // Every item is typed, but only the first five become banners. The view
                        // still receives the full list.
                        newsList.forEach { it.type = "promo" }
                        setBannerList(newsList.take(5).toMutableList())
                    }
                    withContext(UI) {
                        viewState.promoNewsListUiUpdate(itemsCountForNews, newsList)
                    }
                }
            }
            is RequestResult.Warning -> {
                FirebaseCrashlytics.getInstance().log(response.info)
            }
            is RequestResult.Error -> {
                response.throwable.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
            }
        }
    }

    private suspend fun tariffListRequest() {
        val tariff = tenantRepository.getTariffListRequest(profile, getTariffId())

        if (tariff != null) {
            // Stores the load time in epoch milliseconds, as text.
            preferencesHelper.saveText("save_tariff", Date().time.toString())

            setTariff(tariff)

            // Throws if getTariffId() is null after a successful load.
            order.tariffId = getTariffId()!!

            // Resets the city-change flag set by handleSelectedAddress.
            setCityIdWasChanged(false)
        }
    }
}
