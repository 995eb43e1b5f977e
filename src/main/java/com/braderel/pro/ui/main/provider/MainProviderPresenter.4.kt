package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.createLatLngFromString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class MainProviderPresenter : MvpPresenter<MainProviderView>() {

    lateinit var context: Context

    private lateinit var profileRepository: ProfileRepository

    private lateinit var orderRepository: OrderRepository

    var tariffId: String? = null

    var providerId: String? = null

    lateinit var preferencesHelper: PreferencesHelper

    private lateinit var tenantRepository: TenantRepository

    private val IO: CoroutineDispatcher = Dispatchers.IO
    private val UI: CoroutineDispatcher = Dispatchers.Main

    private lateinit var detectCity: DetectCity

    fun locationSetup(latLng: LatLng?, isGpsAddress: Boolean) {

        // Cleared on the calling thread before the background work starts.
        viewState.clearContentList()

        presenterScope.launch(IO) {

            var cityFound = false

            // The city list is fetched once, when empty, and a new detector is built from it.
            if (detectCity.isCityListEmpty()) {

                val cityList = tenantRepository.getTenantCityList()
                detectCity = DetectCity(cityList)

            }

            // Explicit coordinates win; with none, the previously chosen city is reused, and the
            // first known city is the fallback when neither gives one.
            val city = (if (latLng != null) detectCity.getCity(latLng) else currentCity) ?: detectCity.getFirstCity()

            city.contactList = tenantRepository.getCityContacts(cityId = city.cityId)

            val defCityId = city.cityId == preferencesHelper.getText("PREF_DEFAULT_CITY_ID")
            val defCityLatText = preferencesHelper.getText("PREF_DEFAULT_LAT")
            // A stored default address applies only when it is enabled, belongs to this city and
            // has a non-empty latitude.
            val needDefaultAddress = preferencesHelper.isPrefEnabled("PREF_DEFAULT_ADDRESS_IS_FILLED") && defCityId && defCityLatText.isNotEmpty()

            val currentCeneter: LatLng = if (needDefaultAddress.not()) city.location
            else createLatLngFromString(preferencesHelper.getText("PREF_DEFAULT_LAT"), preferencesHelper.getText("PREF_DEFAULT_LON"))

            if (needDefaultAddress) {

                val defaultAddress = Address(currentCeneter)
                defaultAddress.position = 0
                defaultAddress.orderId = order.id
                defaultAddress.useType = "REVERSE"
                defaultAddress.label = preferencesHelper.getText("PREF_DEFAULT_ADDRESS_LABEL")

                orderRepository.insertAddress(defaultAddress)
                withContext(UI) { viewState.showDefaultAddress(defaultAddress) }

                selectedAddress = defaultAddress
            }

            val appConfig = tenantRepository.appConfiguration()

            // This local shadows the property; the property is set through
            // this@MainProviderPresenter so both hold the match.
            var currentCity: ScreenCity? = null

            for (screenCity in appConfig.cityList) {
                if (screenCity.cityId == city.cityId) {
                    cityFound = true

                    this@MainProviderPresenter.currentCity = city

                    providerId = screenCity.providerId

                    // A city without its own tariff keeps the previous tariffId.
                    screenCity.tariffId?.let { id ->
                        tariffId = id
                        order.tariffId = id
                        orderRepository.setOrderTariff(orderId = order.id, tarifId = id)
                    }

                    currentCity = screenCity
                    break
                }
            }

            if (currentCity != null) {

                profile.cityId = city.cityId
                profile.balanceCurrency = city.currency

                profileRepository.setProfileCityData(profile.id, profile.cityId, profile.balanceCurrency)

                tariffListRequest()

                val availablePoint = latLng ?: city.location

                // With a provider, requestProviderInfo receives the config and screen city;
                // without one, each step is requested here.
                if (providerId != null) {
                    requestProviderInfo(availablePoint, city, isGpsAddress, appConfig, currentCity)
                } else {
                    // The last argument is false when a default address was already inserted and
                    // shown above.
                    requestReverse(availablePoint, isGpsAddress, !needDefaultAddress)
                    handleScreenConfiguration(appConfig, currentCity)
                    requestSpecializationList()
                    requestProviderInfo(null)
                }
                withContext(UI) { viewState.showCity(city) }
            }
            // Runs even when the city is not in the app config, with cityFound left false.
            withContext(UI) { viewState.completeLocationSetup(cityFound) }
        }

    }

    private suspend fun handleScreenConfiguration(config: AppConfig, screenCity: ScreenCity) {

        // Blocks that need a provider; they are hidden when the city has none
        val excludedBlocks = arrayListOf("badge", "sale_items", "search")

        val blocks = config.blockList
            .map { screenBlock: ScreenBlock ->

                val blockType =
                    if (screenBlock.type == "catalog" && providerId == null) {
                        "aggregator"
                    } else {
                        // A null block type becomes an empty string, so no block is dropped here.
                        screenBlock.type ?: ""
                    }

                Pair(blockType, screenBlock.value)
            }
            .filter { pair -> !(screenCity.providerId == null && excludedBlocks.contains(pair.first)) }

        withContext(UI) { viewState.configContent(blocks) }


        for (block in config.blockList) {

            // Blocks without a type are skipped; the provider-bound cases also skip when the city
            // has no provider.
            val tmp = block.type ?: continue

            when (tmp) {
                "stories" -> getStoryListRequest()
                "promo_sections" -> requestPromoSectionList()
                "news" -> requestNewsList()
                "badge" -> searchItems(screenCity.providerId ?: continue, tmp, block.value!!)
                "promo" -> requestPromoNewsList()
                "sale_items" -> searchItems(screenCity.providerId ?: continue, tmp, block.value)
            }
        }

    }

}
