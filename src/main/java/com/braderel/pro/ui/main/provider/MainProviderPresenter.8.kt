package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

class MainProviderPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository,
    private val preferencesHelper: PreferencesHelper,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper,
    private val IO: CoroutineDispatcher,
    private val UI: CoroutineDispatcher
) : MvpPresenter<MainProviderView>() {

    private var providerListJob: Job? = null

    private var providerId: String? = null
    private var tariffId: String? = null
    private var provider: Provider? = null
    private var providerListPage: Int = 1
    private var providerList: MutableList<Provider> = mutableListOf()
    lateinit var profile: Profile

    private suspend fun requestProviderInfo(latLng: LatLng?, city: City, isGpsAddress: Boolean, config: AppConfig, screenCity: ScreenCity) {
        val requestResult = shopRepository.getProviderListRequest(
            profile,
            "1",
            getProviderId(),
            null,
            getTariffId(),
            null
        )

        if (requestResult is RequestResult.Success) {
            val providerResult = requestResult.data.result
            // items are used only when every element is a ProviderItem
            @Suppress("UNCHECKED_CAST")
            val providerItems = providerResult?.items?.takeIf { items -> items.all { it is ProviderItem } } as List<ProviderItem>?
            val parsedProviders = providerItemToProviderMapper.responseToCachedList(providerItems!!)

            FirebaseCrashlytics.getInstance().log("GetProviderItems size: ${parsedProviders.size}, parsed: ${parsedProviders.size}, requestdId: ${getProviderId()}, tariffId: ${getTariffId()}")

            // Without a location, the city's coordinates are used.
            val tempLatLng = latLng ?: LatLng(city.lat, city.lon)
            // A saved default address applies only when this is the default city.
            val filledAddressBool = city.cityId == preferencesHelper.getText("PREF_DEFAULT_CITY_ID")
            val filledAddressId = preferencesHelper.getText("PREF_DEFAULT_PROVIDER_ADDRESS_ID")

            // Only the first provider is stored and used. An empty result throws here.
            val firstProvider = parsedProviders[0]
            // do adds to db
            firstProvider.address.forEach { providerAddress ->
                shopRepository.upsertProviderAddress(providerAddress)

                // Polygons with no points are not stored.
                providerAddress.polygons.forEach { providerAddressPolygon ->
                    if (providerAddressPolygon.polygon.isNotEmpty())
                        shopRepository.upsertProviderAddressPolygon(providerAddressPolygon)
                }
            }
            shopRepository.upsertProvider(firstProvider)

            setProvider(firstProvider)
            var isAddressFilled: Boolean

            // An address is chosen only when the order has none yet. An existing choice is kept
            // and counts as not filled.
            if (getOrder().providerAddressId == null) {
                val nearestAddress = getNearestAddress(firstProvider.providerId, tempLatLng)

                if (filledAddressBool) {
                    val providerAddress = shopRepository.getProviderAddress(firstProvider.providerId, filledAddressId)

                    if (providerAddress != null) {
                        updateOrderProviderAddressId(filledAddressId)

                        if (providerAddress.isAddressEnabled) {
                            // The last argument is true when remainders are not available at that
                            // address.
                            setAddress(providerAddress, "pickup", !checkRemaindersAvailable(providerAddress.addressId))
                            isAddressFilled = true
                        } else {
                            // show explanation popup
                            viewState.showPopup(
                                providerAddress.disabledAddressMessage.takeIf {
                                    // A null or empty provider message falls back to the generic
                                    // out-of-polygon text.
                                    !it.isNullOrEmpty()
                                } ?: context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                            )
                            isAddressFilled = false
                        }
                    } else {
                        // The nearest address is preferred, then the provider's first address,
                        // which throws if the provider has none.
                        if (nearestAddress != null) updateOrderProviderAddressId(nearestAddress.addressId) else updateOrderProviderAddressId(firstProvider.address[0].addressId)
                        isAddressFilled = false
                    }
                } else {
                    if (nearestAddress != null) updateOrderProviderAddressId(nearestAddress.addressId) else updateOrderProviderAddressId(firstProvider.address[0].addressId)
                    isAddressFilled = false
                }
            } else {
                isAddressFilled = false
            }

            handleScreenConfiguration(config, screenCity)

            // Catalog types other than "items" and "section" request nothing.
            if (firstProvider.catalogType == "items")
                requestProviderItems()
            else if (firstProvider.catalogType == "section")
                requestProviderSections()

            // This must run after the address update above, since it reads the order's current
            // address id.
            val availableDeliveryTypes = shopRepository.getProviderAddressAvailableDeliveryTypeList(
                firstProvider.providerId,
                getOrder().providerAddressId
            )
            setAllowDelivery(availableDeliveryTypes.any { it == "delivery" })

            // The third argument is true whenever the filled flag is off or this isn't the default
            // city. Otherwise it is !isAddressFilled when an id is saved, and false when none is.
            requestReverse(
                tempLatLng, isGpsAddress, !(preferencesHelper.isPrefEnabled(
                    "PREF_DEFAULT_ADDRESS_IS_FILLED"
                ) && filledAddressBool) ||
                        if (filledAddressId.isNotEmpty()) !isAddressFilled else !preferencesHelper.isPrefEnabled(
                            "PREF_DEFAULT_ADDRESS_IS_FILLED"
                        )
            )
            val addressSelectType = preferencesHelper.getText("SHOW_ADDRESS_SELECT")
            val everShownAddressSelect = preferencesHelper.isPrefEnabled("ADDRESS_SELECTION_WAS_SHOWN")

            withContext(UI) {
                // The address-select popup is shown only if a type is configured and it was never
                // shown before. The key is passed so the view can record that it was shown.
                if (addressSelectType.isNullOrEmpty() || everShownAddressSelect) {
                    viewState.setRecyclerBottomPadding()
                } else {
                    viewState.showPopupAnimated("ADDRESS_SELECTION_WAS_SHOWN")
                }
            }
        } else {
            if (requestResult is RequestResult.Warning)
                Timber.w("ProvidersResponse is ${requestResult.info}")
            else if (requestResult is RequestResult.Error)
                requestResult.throwable.printStackTrace()
        }
    }

    fun requestProviderInfo(specializationId: String?) {
        // Page 1 starts a new listing, so earlier results are dropped. Later pages append to the
        // same list.
        if (getProviderListPage() == 1)
            getProviderList().clear()

        val jobIsActive = providerListJob?.isActive == true

        // When the page is above 1 the caller is this job's own recursive step, so the active-job
        // guard is bypassed. A fresh call while a page-1 job is still running is refused.
        if (!jobIsActive || getProviderListPage() > 1) {
            providerListJob = presenterScope.launch(IO) {
                val requestResult = shopRepository.getProviderListRequest(
                    profile,
                    getProviderListPage().toString(),
                    null,
                    specializationId,
                    getTariffId(),
                    null
                )

                if (requestResult is RequestResult.Success) {
                    val providerResult = requestResult.data.result
                    // If meta or lastPage is missing, the current page counts as last, so paging
                    // stops after this response.
                    val lastPage = providerResult?.meta?.lastPage?.toInt() ?: getProviderListPage()
                    // items are used only when every element is a ProviderItem
                    @Suppress("UNCHECKED_CAST")
                    val providerItems = providerResult?.items?.takeIf { items -> items.all { it is ProviderItem } } as List<ProviderItem>?
                    val parsedProviders = providerItemToProviderMapper.responseToCachedList(providerItems!!)

                    // do adds to db
                    parsedProviders.forEach { provider ->
                        provider.address.forEach { providerAddress ->
                            shopRepository.upsertProviderAddress(providerAddress)
                        }
                        shopRepository.upsertProvider(provider)
                    }
                    getProviderList().addAll(parsedProviders)

                    // With lastPage 3, pages 1, 2 and 3 are fetched in turn, and the view gets the
                    // combined list only after page 3.
                    if (lastPage <= getProviderListPage()) {
                        withContext(UI) {
                            viewState.setProviderListData(getProviderList())

                            // A single provider gets the app config model. Any other count,
                            // including zero, gets the pre-config model.
                            if (getProviderList().size == 1) {
                                val queryModel = AppConfig.getAppConfigModel()
                                viewState.chooseProvider(queryModel, specializationId)
                            } else {
                                val queryModel = AppConfig.getPreConfigModel()
                                viewState.chooseProvider(queryModel, specializationId)
                            }
                        }
                    } else {
                        // Advancing the page before recursing is what lets the recursive call skip
                        // the list clear and the job guard.
                        setProviderListPage(getProviderListPage() + 1)
                        requestProviderInfo(specializationId)
                    }
                } else {
                    if (requestResult is RequestResult.Warning)
                        Timber.w("ProvidersResponse is ${requestResult.info}")
                    else if (requestResult is RequestResult.Error)
                        requestResult.throwable.printStackTrace()
                }
            }
        } else {
            Timber.w("Can't launch providerList job")
        }
    }

}
