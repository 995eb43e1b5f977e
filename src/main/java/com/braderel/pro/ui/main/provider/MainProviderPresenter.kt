/*
 * Resolves the user's city and tariff, loads either one provider's catalog or a paged provider
 * list, fetches the content blocks named in the app config, and keeps the order's address and cart
 * in line with provider stock. locationSetup matches the city to a ScreenCity, stores providerId
 * and tariffId, and then takes either the single-provider path or the aggregator path. Request
 * results land in fields that contentForShow flattens in itemListOrdered order. Addresses flow
 * from requestReverse to handleSelectedAddress to setAddress, which saves default-address
 * preferences, rewrites the order's addresses and clamps cart quantities. Most methods need the
 * lateinit profile and order, which init and resumeScreenSession set.
 */
package com.braderel.pro.ui.main.provider

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.search.FakeSearchButton
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.geo.ReverseItem
import com.braderel.pro.data.network.response.shop.ProductItem
import com.braderel.pro.data.network.response.shop.PropertiesItem
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import com.braderel.pro.data.network.response.shop.SectionsItem
import com.braderel.pro.data.network.response.shop.SectionsResultItem
import com.braderel.pro.data.network.response.tenant.GetStoryListResponse
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.data.storage.mappers.tenant.StoryListMapper
import com.braderel.pro.ui.base.recyclerview.RecyclerViewInnerItemList
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import com.braderel.pro.ui.main.provider.data.ScreenBlockOrdered
import com.braderel.pro.ui.view.DrawerMenuItem
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.createLatLngFromString
import com.braderel.pro.util.polygon.PolygonUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.Disposable
import java.util.Date
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

// Presenter of the provider main screen. It keeps the state the screen shows (addresses,
// city, tariff, lists of items and sections) and, on startup, loads the profile and the
// city list before switching to the UI dispatcher.
class MainProviderPresenter(
    internal val context: Context,
    private val profileRepository: ProfileRepository,
    internal val shopRepository: ShopRepository,
    private val geoRepository: GeoRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    internal val preferencesHelper: PreferencesHelper,
    private val storyListMapper: StoryListMapper,
    private val newsItemToNewsMapper: NewsItemToNewsMapper,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val sectionResponseToSectionMapper: SectionResponseToSectionMapper,
    private val sectionPropertiesToPropertyMapper: SectionPropertiesToPropertyMapper,
    private val specializationItemToSpecializationMapper: SpecializationItemToSpecializationMapper,
    private val sectionWithProductResponseToSectionMapper: SectionWithProductResponseToSectionMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<MainProviderView>() {

    /**
     * The first provider returned by the single-provider requestProviderInfo; contentForShow reads
     * its catalogType to decide how the "section" block is laid out, and null there means the flat
     * sectionList is used.
     */
    var provider: Provider? = null
    /**
     * Set by requestReverse only for GPS lookups; while it is still null, the first GPS result is
     * also pushed to the view with showAddress.
     */
    var currentAddress: BaseAddress? = null
                             /**
                              * Assigned in locationSetup only when the detected city has a
                              * matching ScreenCity; it is the fallback city when locationSetup
                              * gets no coordinates and the reference for
                              * checkIfAddressInDifferentCity.
                              */
                             internal var currentCity: City? = null
    /**
     * Set to true when the profile city differs on resume or the user picks an address in another
     * city, and reset by a successful tariffListRequest; while it is true, setAddress does not
     * overwrite PREF_DEFAULT_CITY_ID.
     */
    var cityIdWasChanged: Boolean = false
    /**
     * Key for every cart query made from the presenter's own state; when it is null,
     * refreshProductSelectedCount, tariffListRequest and refreshCartList do nothing.
     */
    var tariffId: String? = null
    /**
     * Tariff loaded by tariffListRequest or restored from the temp order; searchItems takes the
     * cart-count tariff id from here rather than from tariffId.
     */
    var tariff: Tariff? = null
    /**
     * Must be set before almost any request; init and resumeScreenSession assign it, and touching
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var profile : Profile
    /**
     * Assigned by checkOrderAndAddress or updateOrder; isOrderInitialized lets callers test it
     * before use.
     */
    lateinit var order: Order

    /**
     * True when the current provider address offers the "delivery" delivery type; while true,
     * setAddress keeps the user's own address instead of snapping to the nearest provider address.
     */
    var isAllowDelivery: Boolean = false

    /**
     * Null selects aggregator mode (provider list, no badge, sale or search blocks); a tariff
     * whose providerId is "0" also leaves it null.
     */
    var providerId: String? = null
    /**
     * Running provider-list job; requestProviderInfo(String?) refuses to start a fresh first page
     * while it is active.
     */
    var providerListJob: Job? = null
    var selectedAddress: BaseAddress? = null
    var selectedCategoryId: String? = null
    /**
     * One-based page of the provider list; page 1 empties providerList before loading, and each
     * later page is appended.
     */
    var providerListPage: Int = 1
    var specializationId: String = "0"
    /**
     * Next page to request in requestSpecializationList, advanced as pages are loaded.
     */
    var specializationPage: Int = 1
    /**
     * Starts with no cities, so lookups return no city until init or locationSetup replaces it
     * with the tenant city list.
     */
    private var detectCity: DetectCity = DetectCity(emptyList())
    /**
     * Local copy of the cart, filled by refreshCartList and insertCartItemFromCatalog;
     * refreshProductSelectedCount compares it with the stored cart.
     */
    var cartList: MutableList<CartItem> = mutableListOf()
    /**
     * Ordered block descriptions; contentForShow emits one group per entry in this order, and
     * entries whose type it does not know add nothing.
     */
    var itemListOrdered: MutableList<ScreenBlockOrdered> = mutableListOf()
    /**
     * Badge product lists keyed by the numeric badge id; contentForShow looks them up with the
     * block param converted to Int, and the LinkedHashMap keeps insertion order when the lists are
     * merged.
     */
    var badgeListCollection: MutableMap<Int, MutableList<IHasId>> = LinkedHashMap()
    var providerList: MutableList<Provider> = mutableListOf()
    var specializationList: MutableList<IHasId> = mutableListOf()
    var sectionList: MutableList<Section> = mutableListOf()
    var promoSectionList: MutableList<IHasId> = mutableListOf()
    /**
     * Same sections as sectionList after requestProviderItems; in "items" catalogs they are shown
     * as one horizontal inner list instead of as separate rows.
     */
    var sectionResponseList: MutableList<Section> = mutableListOf()
    var productList: MutableList<IHasId> = mutableListOf()
    var saleProductList: MutableList<IHasId> = mutableListOf()
    /**
     * Snapshot of the unfiltered productList taken after requestProviderItems;
     * prepareFilteredProductList restores it when no filter is selected.
     */
    var productListReserved: MutableList<IHasId> = mutableListOf()
    var selectedFilterItems: MutableList<Property> = mutableListOf()
    var newsList: MutableList<IHasId> = mutableListOf()
    var storyList: MutableList<IHasId> = mutableListOf()
    var bannerList: MutableList<IHasId> = mutableListOf()
    var fakeSearchButton: MutableList<FakeSearchButton> = mutableListOf()
    /**
     * Product list wrapped as a single inner list, rebuilt on every requestProviderItems success.
     */
    var catalogData: List<RecyclerViewInnerItemList> = emptyList()

    /**
     * Runs the steps in sequence on IO: the profile is loaded first because later requests read
     * it, then the city list replaces detectCity, and only then does control pass to the UI step.
     */
    fun init() {
        presenterScope.launch(IO) {
            profile = profileRepository.getProfile()
            val cityList = tenantRepository.getTenantCityListAsync()
            detectCity = DetectCity(cityList)
            withContext(UI, MainProviderPresenterInit(this@MainProviderPresenter))
        }
    }

    /**
     * Builds the flat feed from the current fields. Horizontal blocks are wrapped in
     * RecyclerViewInnerItemList with a fresh Date().time, so each call yields new wrapper values.
     * Example: blocks "search", "badge" with param "5" and "items" give the fake search button, a
     * title plus an inner list of badgeListCollection[5], then every productList entry.
     */
    fun contentForShow(): List<IHasId> = mutableListOf<IHasId>().apply {
        for (item in itemListOrdered) {
            when (item.type) {
                "stories" ->
                    this += listOf(RecyclerViewInnerItemList(storyList, Date().time))
                "search" ->
                    this += fakeSearchButton
                "providers" ->
                    this += providerList
                "promo_sections" ->
                    this += listOf(RecyclerViewInnerItemList(promoSectionList, Date().time))
                "news" ->
                    this += newsList
                "badge" -> {
                    // A badge block without a param is skipped; a param that is not a whole number
                    // makes toInt throw NumberFormatException.
                    val param = item.param ?: continue
                    val badgeList = badgeListCollection[param.toInt()]
                    this += if (!badgeList.isNullOrEmpty()) {
                        // The title comes from the first badge entry, which must be a Product; any
                        // other IHasId there fails the cast.
                        val title = BusinessUtils.getProductBadgeDescription(context, badgeList[0] as Product)
                        listOf(
                            ViewHolderFactory.FullSpanTitle(title, action = {
                                    viewState.openSection(param, title, param)
                                }
                            )
                        ) + listOf(RecyclerViewInnerItemList(badgeList, Date().time))
                    } else listOf<IHasId>()
                }
                "items" ->
                    this += productList
                "promo" ->
                    this += listOf(RecyclerViewInnerItemList(bannerList, Date().time))
                "specialization" ->
                    this += listOf(RecyclerViewInnerItemList(specializationList, Date().time))
                "sale_items" ->
                    this += if (saleProductList.isNotEmpty()) {
                        // The sale title opens the section under the key "sale_items" with the
                        // promotions string as its title.
                        listOf(
                            ViewHolderFactory.FullSpanTitle(
                                context.getString(R.string.promotions), action = {
                                    viewState.openSection("sale_items", context.getString(R.string.promotions))
                                }
                            )
                        ) + listOf(
                            RecyclerViewInnerItemList(
                                saleProductList,
                                Date().time
                            )
                        )
                    } else listOf<IHasId>()
                "section" ->
                    this += if ((sectionResponseList + sectionList).isNotEmpty()) {
                        // Shown only when either section list has entries; the catalog title is
                        // followed by one inner list for "items" catalogs, or by each Section as
                        // its own row otherwise.
                        listOf(
                            ViewHolderFactory.FullSpanTitle(context.getString(R.string.catalog))
                        ) + if (provider?.catalogType == "items") listOf(
                            RecyclerViewInnerItemList(
                                sectionResponseList,
                                Date().time
                            )
                        ) else sectionList
                    } else listOf<IHasId>()
            }
        }
    }

    /**
     * Re-syncs product counters in the catalog, sale and badge lists with the stored cart for the
     * current tariff. Example: the stored cart holds 1 of a product while cartList holds 2, so the
     * product count becomes 1 and the UI step runs with the local item; a product missing from
     * both gets 0.
     */
    fun refreshProductSelectedCount() {
        val tariffId = this.tariffId ?: return
        presenterScope.launch(IO) {
            // Captures the cartList reference before the repository call, so the comparison uses
            // the list as it stood when the coroutine started.
            val localCart = cartList
            val cartItems: List<CartItem> = shopRepository.getCartList(tariffId)

            val badges = mutableListOf<IHasId>()
            // Copies each badge list into one list so the later pass sees badge products alongside
            // the catalog and sale products.
            badgeListCollection.values.forEach { badges += it.toMutableList() }
            // Titles and other non-Product entries are passed over; only Product counts are
            // rewritten.
            for (item in (productList + saleProductList + badges)) {
                if (item is Product) {
                    val cartItem = cartItems.find { it.productId == item.productId }
                    val lostCartItem = localCart.find { it.productId == item.productId }
                    // The count is taken from the stored cart, not the local one, and falls back
                    // to 0.
                    item.count = cartItem?.quantity ?: 0
                    // The local cart holds a quantity the stored cart does not
                    if (lostCartItem != null && (cartItem == null || lostCartItem.quantity != cartItem.quantity))
                        withContext(UI, MainProviderPresenterRefreshProductSelectedCount(lostCartItem, item, this@MainProviderPresenter))
                }
            }
        }
    }

    /**
     * Shows the point at once and then asks the geo repository for an address. Both callbacks
     * build an Address with position 0, the current order id and useType "REVERSE"; isGpsAddress
     * decides whether it becomes currentAddress, and shouldHandleReceivedAddress whether it is
     * passed on to handleSelectedAddress.
     */
    fun requestReverse(
        latLng: LatLng,
        isGpsAddress: Boolean,
        shouldHandleReceivedAddress: Boolean
    ) {
        viewState.showCurrentLocation(latLng)

        // Copies the profile into a local so both callbacks use the profile that was current when
        // the request was made.
        val profile = this.profile

        geoRepository.getReverseRequest(
            profile,
            latLng,
            "1",
            object : RequestCallbackListener {
                override fun onPostExecute() {
                }

                override fun onPreExecute(d: Disposable) {
                }

                // On failure the profile's city centre stands in for the address; if that city
                // cannot be found, nothing further happens.
                override fun onError(t: Throwable) {
                    t.printStackTrace()
                    // fall back to the profile's city
                    val city = tenantRepository.getCity(profile.cityId)

                    if (city != null) {
                        val model = Address()
                        model.lat = city.lat.toString()
                        model.lon = city.lon.toString()
                        model.label = city.cityName
                        model.position = 0
                        model.orderId = order.id
                        model.useType = "REVERSE"
                        // The hash is computed last because addressHashString reads the fields set
                        // above.
                        model.hash = BusinessUtils.addressHashString(model)

                        if (shouldHandleReceivedAddress)
                            handleSelectedAddress(
                                model,
                                order.providerAddressId,
                                true
                            )
                    }
                }

                override fun onSuccess(list: List<Any>) {
                    // Stays a blank Address when the response contains anything other than
                    // ReverseItem entries.
                    var address = Address()
                    // only handle the result when every element is a ReverseItem
                    list.takeIf { it.all { item -> item is ReverseItem } }?.let {
                        // An empty list passes the all() check, so an empty response is marked
                        // isGps and resolved to the city centre below.
                        if (list.isNotEmpty()) {
                            address =
                                reverseAddressToAddressMapper.responseToCached((it[0] as ReverseItem).address)
                            // Keeps the reverse item's type as the refinement of the mapped
                            // address.
                            address.refinement = (it[0] as ReverseItem).type
                        } else {
                            address.isGps = true
                        }
                    }

                    // For an empty response, the city centre and the city name replace the blank
                    // coordinates and label.
                    if (address.isGps) {
                        tenantRepository.getCity(profile.cityId)?.let {
                            address.lat = it.lat.toString()
                            address.lon = it.lon.toString()
                            address.label = it.cityName
                        }
                    } else if (address.label.orEmpty().isEmpty()) {
                        address.label = context.getString(R.string.address_by_gps)
                    }

                    address.position = 0
                    address.orderId = order.id
                    address.useType = "REVERSE"
                    address.hash = BusinessUtils.addressHashString(address)

                    // Only GPS lookups update currentAddress, and only the first one is pushed to
                    // the view.
                    if (isGpsAddress) {
                        if (currentAddress == null)
                            viewState.showAddress(address, null, true)
                        currentAddress = address
                    }

                    // Passes on the order's current provider address id, so a chosen pickup point
                    // is kept when one exists.
                    if (shouldHandleReceivedAddress)
                        handleSelectedAddress(address, order.providerAddressId, true)
                }
            })
    }

    /**
     * A point outside every known city gives null, which counts as a different city whenever
     * currentCity is set; the comparison relies on City equality.
     */
    fun checkIfAddressInDifferentCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != currentCity
    }

    /**
     * True when the point falls inside any known city.
     */
    private fun checkIfAddressIsOnCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    /**
     * Reads the profile again from the repository instead of using the cached profile field.
     */
    fun getCurrentCity(): City? {
        return tenantRepository.getCity(profileRepository.getProfile().cityId)
    }

    /**
     * The screen city list from the stored app configuration.
     */
    fun getCityList(): List<ScreenCity> {
        return tenantRepository.getAppConfiguration().cityList
    }

    /**
     * Answers whether every cart line fits the stock at addressId. A null id gives true; an empty
     * cart gives false. Example: 3 units in the cart with a remainder count of 2 gives false.
     * Lines without a remainder record do not count against stock. Callers pass the negated result
     * to setAddress as shouldUpdateCatalog, so an empty cart or an over-stock line triggers the
     * cart correction.
     */
    fun checkRemaindersAvailable(addressId: String?): Boolean {
        addressId?.let {
            var allAvailable = true

            // The cart is read for the order's tariff, not for the presenter's tariffId field.
            val list = shopRepository.getCartList(order.tariffId)

            if (list.isEmpty())
                return false

            for (item in list) {

                val remainders = shopRepository.getProductRemainders(item.productId, addressId, item.typeId)

                if (remainders != null) {
                    if (item.quantity > remainders.count) allAvailable = false
                }
            }

            if (allAvailable.not()) {
                return false
            }

        }

        return true
    }

    /**
     * Clears the feed, picks the city and its contacts, optionally restores the saved default
     * address, then binds the city to its ScreenCity and starts the matching loading path; it ends
     * with a UI step that receives whether a match was found.
     */
    fun locationSetup(latLng: LatLng?, isGpsAddress: Boolean) {

        viewState.clearContentList()

        presenterScope.launch(IO) {

            // A mutable flag that the loop can set and the final UI step can read.
            val cityFound = Ref.BooleanRef()

            // init may not have filled detectCity yet, so the city list is loaded here if
            // detectCity is still empty.
            if (detectCity.isCityListEmpty()) {

                val cityList = tenantRepository.getTenantCityList()
                detectCity = DetectCity(cityList.orEmpty())

            }

            // The given point wins; without one, the last bound city is used; getFirstCity covers
            // both a point outside every city and a missing currentCity.
            val city = (if (latLng != null) detectCity.getCity(latLng) else currentCity) ?: detectCity.getFirstCity()

            city.contactList = tenantRepository.getCityContacts(cityId = city.cityId)

            // The saved address is reused only when it was saved for this same city, the filled
            // flag is set and a latitude exists.
            val defCityId = city.cityId == preferencesHelper.getText("PREF_DEFAULT_CITY_ID")
            val defCityLatText = preferencesHelper.getText("PREF_DEFAULT_LAT")
            val needDefaultAddress = preferencesHelper.isPrefEnabled("PREF_DEFAULT_ADDRESS_IS_FILLED") && defCityId && defCityLatText.isNotEmpty()

            // The map centre is the city location unless the saved default coordinates apply.
            val currentCeneter: LatLng = if (needDefaultAddress.not()) city.location
            else createLatLngFromString(preferencesHelper.getText("PREF_DEFAULT_LAT"), preferencesHelper.getText("PREF_DEFAULT_LON"))

            if (needDefaultAddress) {

                // The saved default is stored as the order's first address and shown before any
                // network request, then becomes selectedAddress.
                val defaultAddress = Address(currentCeneter)
                defaultAddress.position = 0
                defaultAddress.orderId = order.id
                defaultAddress.useType = "REVERSE"
                defaultAddress.label = preferencesHelper.getText("PREF_DEFAULT_ADDRESS_LABEL")

                orderRepository.insertAddress(defaultAddress)
                withContext(UI, MainProviderPresenterShowDefaultAddress(this@MainProviderPresenter, defaultAddress))

                selectedAddress = defaultAddress
            }

            // The app configuration must already be stored; a null value throws here and ends the
            // coroutine.
            val appConfig = tenantRepository.appConfiguration()!!

            var currentCity: ScreenCity? = null

            // The first ScreenCity with the same cityId supplies providerId and, when it has one,
            // tariffId, which is also written to the order in memory and in storage.
            for (screenCity in appConfig.cityList) {
                if (screenCity.cityId == city.cityId) {
                    cityFound.element = true

                    this@MainProviderPresenter.currentCity = city

                    providerId = screenCity.providerId

                    screenCity.tariffId?.let { id ->
                        tariffId = id
                        order.tariffId = id
                        orderRepository.setOrderTariff(orderId = order.id, tariff = id)
                    }

                    currentCity = screenCity
                    break
                }
            }

            // Nothing below runs for a city without a screen entry, and the profile, tariff and
            // content are left as they were.
            if (currentCity != null) {

                // The profile takes the city id and the currency of the new city, and both values
                // are persisted before the tariff request.
                profile.cityId = city.cityId
                profile.balanceCurrency = city.currency

                profileRepository.setProfileCityData(profile.id, profile.cityId, profile.balanceCurrency)

                // Runs before the content requests, which read tariff and tariffId.
                tariffListRequest()

                // Uses the city centre when no point was given.
                val availablePoint = latLng ?: city.location

                // With a provider, requestProviderInfo handles reverse lookup and screen
                // configuration itself; the else branch is the aggregator path.
                if (providerId != null) {
                    requestProviderInfo(availablePoint, city, isGpsAddress, appConfig, currentCity)
                } else {
                    // The reverse result is handled only when no saved default address was applied
                    // above.
                    requestReverse(availablePoint, isGpsAddress, !needDefaultAddress)
                    handleScreenConfiguration(appConfig, currentCity)
                    requestSpecializationList()
                    requestProviderInfo(null)
                }
                withContext(UI, MainProviderPresenterShowContactButton(this@MainProviderPresenter, city))
            }
            // Runs for every city; cityFound tells the UI step whether a screen entry matched.
            withContext(UI, MainProviderPresenterWarnCityNotFound(cityFound, this@MainProviderPresenter))
        }

    }

    /**
     * Turns the configured blocks into (type, value) pairs for the view and then loads the data
     * for each block in sequence. Example: blocks catalog, badge and news with no provider become
     * ("aggregator", …) and ("news", …), and only the news request runs.
     */
    private suspend fun handleScreenConfiguration(config: AppConfig, screenCity: ScreenCity) {

        // Blocks that need a provider; they are hidden when the city has none
        val excludedBlocks = arrayListOf("badge", "sale_items", "search")

        val blocks = config.blockList
            .map { screenBlock: ScreenBlock ->

                val blockType =
                    if (screenBlock.type == "catalog" && providerId == null) {
                        "aggregator"
                    } else {
                        // Blocks without a type become empty-named entries in the view
                        // configuration.
                        screenBlock.type ?: ""
                    }

                Pair(blockType, screenBlock.value)
            }
            .filter { pair -> !(screenCity.providerId == null && excludedBlocks.contains(pair.first)) }

        withContext(UI) { viewState.configContent(blocks) }


        // Walks the unfiltered block list; badge and sale blocks are skipped with continue when
        // the city has no provider, and a badge block with a null value throws.
        for (block in config.blockList) {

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

    /**
     * Saves the address as the app's default, synchronously on the caller's thread, then updates
     * the order and cart on IO. The boolean controls whether cart lines are checked against the
     * remainders of the order's provider address and catalog counts refreshed; the final UI step
     * receives the address actually used and the delivery type.
     */
    fun setAddress(address: BaseAddress, deliveryType: String, shouldUpdateCatalog: Boolean) {
        // The profile city is saved only once the profile is loaded and the city has not just been
        // switched.
        if (this::profile.isInitialized && !cityIdWasChanged) {
            preferencesHelper.saveText("PREF_DEFAULT_CITY_ID", profile.cityId)
        }
        preferencesHelper.saveText("PREF_DEFAULT_LAT", address.lat.toString())
        preferencesHelper.saveText("PREF_DEFAULT_LON", address.lon.toString())
        preferencesHelper.saveText("PREF_DEFAULT_ADDRESS_LABEL", address.label)
        preferencesHelper.setPref("PREF_DEFAULT_ADDRESS_IS_FILLED", true)
        // Provider addresses also save the provider and pickup-point ids; any other address clears
        // both to empty strings.
        if (address is ProviderAddress) {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", providerId)
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", address.addressId)
        } else {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", "")
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", "")
        }

        presenterScope.launch(IO) {
            order.deliveryType = deliveryType

            // Local copy so the value can be smart-cast and does not change during the coroutine.
            val providerId = providerId
            var randomAddress : BaseAddress?
            if (address is ProviderAddress) {
                //Если это адрес провайдера, то получим нужные столбцы заказа и создадим на его основе обычный адрес
                randomAddress = address
                // The order points at the pickup point, and a mapped copy replaces the order's
                // first stored address.
                order.providerAddressId = address.addressId
                val newAddress = providerAddressToAddressMapper.responseToCached(address)
                newAddress.orderId = order.id
                newAddress.position = 0
                if (orderRepository.getAddresses(order.id).orEmpty().isNotEmpty()) {
                    val oldAddress = orderRepository.getFirstAddress(order.id)
                    oldAddress?.let { orderRepository.deleteAddress(it) }
                }
                orderRepository.insertAddress(newAddress)
                selectedAddress = address
                // A disabled pickup point is still stored, but the view is told it is outside the
                // delivery area.
                if (!address.isAddressEnabled) {
                    address.let {
                        withContext(UI) {
                            showAddressNotInPolygon(it)
                        }
                    }
                }
            } else if (address is Address) {
                //Если это обычный адрес, то при необходимости подберем ближайший адрес провайдера
                randomAddress = address
                // Snaps to the nearest provider address only when delivery is not allowed, a
                // provider is known and none of its addresses has polygons; otherwise the user's
                // own address replaces the order's first address.
                if (!(isAllowDelivery || providerId == null || checkIfProviderAddressesHasPolygons(providerId))) {
                    val providerAddress = getNearestAddress(providerId, address)
                    if (providerAddress != null) {
                        randomAddress = providerAddress
                        order.providerAddressId = providerAddress.addressId
                        selectedAddress = providerAddress
                    }
                    // Without a nearest provider address, the user's own address is stored as the
                    // order's address.
                    if (providerAddress == null) {
                        address.orderId = order.id
                        address.position = 0
                        orderRepository.insertAddress(address)
                    } else {
                        val newAddress = providerAddressToAddressMapper.responseToCached(providerAddress)
                        newAddress.orderId = order.id
                        newAddress.position = 0
                        orderRepository.insertAddress(newAddress)
                    }
                } else {
                    address.orderId = order.id

                    if (orderRepository.getAddresses(order.id).orEmpty().isNotEmpty()) {
                        val oldAddress = orderRepository.getFirstAddress(order.id)
                        oldAddress?.let { orderRepository.deleteAddress(it) }
                    }
                    orderRepository.insertAddress(address)
                    selectedAddress = address
                }
            } else {
                // Other address types change no stored address and pass null to the final UI step.
                randomAddress = null
            }

            //Обновляем заказ в любом случае
            updateOrder(order)

            //Теперь проверим, есть ли какие-то изменения в товарах в корзине
            val cartList = shopRepository.getCartList(order.tariffId)
            //Проверим, нужно ли будет что-то делать с количеством товаров в карточках
            if (shouldUpdateCatalog) {
                // Cart correction needs both cart lines and a provider address id; if either is
                // missing, only a Crashlytics log line is written.
                val providerAddressId = order.providerAddressId
                if (cartList.isNotEmpty() && providerAddressId != null) {
                    for (cartItem in cartList) {
                        val remainders = shopRepository.getProductRemainders(
                            cartItem.productId,
                            providerAddressId,
                            cartItem.typeId
                        )

                        if (remainders != null) {
                            //Если остатки по товару сейчас равны 0
                            if (remainders.count == 0) {
                                shopRepository.deleteCartItem(cartItem.id)
                                continue
                            }
                            // Over-stock lines are repriced from their product type (except
                            // cutlery) and clamped. Example: quantity 5 with 3 remaining becomes
                            // 3.
                            if (cartItem.quantity > remainders.count) {
                                if (cartItem.productId != "cutlery") {
                                    val productType =
                                        shopRepository.getProductType(cartItem.productId, cartItem.typeId)
                                    productType?.let {
                                        cartItem.price = shopRepository.getTypeCostRounded(it)
                                        cartItem.priceWithDiscount =
                                            RoundUtils.formatPrice(it.costWithDiscount?.toDoubleOrNull(), true)
                                    }
                                }
                                cartItem.quantity = remainders.count
                                shopRepository.updateCartItem(cartItem)
                            } else {
                                Timber.e("No need to change the quantity for ${cartItem.productName}")
                            }
                        }
                    }
                    // Refreshes visible catalog counters from the stored cart; products not yet
                    // stored, or a missing tariffId, skip the update.
                    for (product in productList) {
                        if (product is Product) {
                            val storedProduct = shopRepository.getProduct(product.productId)
                            if (storedProduct == null) {
                                Timber.e("Cannot find product")
                            }
                            storedProduct ?: continue

                            val tariffId = tariffId ?: continue
                            product.count = shopRepository.getCartItemCount(product.productId, tariffId)
                            withContext(UI) {
                                showUpdatedProduct(product)
                            }
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().log("On setting provider address id is null")
                }
            }
            // randomAddress is the provider address when one was chosen above, otherwise the
            // user's address.
            withContext(UI) {
                showAddressAndCart(randomAddress, deliveryType)
            }
        }
    }


    /**
     * Picks the provider address id that serves a location, used to check stock. A ProviderAddress
     * maps to its own id. For a plain Address with a provider: without polygons, the nearest
     * address when the point is inside a city; with polygons, the id from the polygon lookup, kept
     * if the point is inside that address's polygons, dropped for delivery otherwise but kept for
     * pickup. Example: pickup outside every polygon keeps the looked-up id. No provider gives
     * null.
     */
    fun getNewAddressId(address: Point, deliveryType: String?): String? {
        if (address is ProviderAddress) {
            return address.addressId
        } else if (address is Address) {
            val providerId = providerId
            if (providerId != null) {
                var addressId: String? = null
                val providerAddresses = getProviderAddresses(providerId)
                addressId = shopRepository.getProviderAddressIdPolygonForSelectedLocation(
                    providerAddresses,
                    address,
                    deliveryType
                )

                val hasPolygons = checkIfProviderAddressesHasPolygons(providerId)
                //Если у провайдера нет полигонов
                if (!hasPolygons) {
                    // Without polygons, the polygon lookup result is discarded, and a point
                    // outside every city yields null.
                    addressId = null
                    //Если адрес в городе имеется
                    if (checkIfAddressIsInCity(address.location)) {
                        //Найдем ближайший адрес провайдера
                        val nearestAddress = getNearestAddress(providerId, address)
                        nearestAddress?.let {
                            addressId = it.addressId
                        }
                    }
                } else {
                    addressId?.let {
                        val isInPolygon = checkIfProviderAddressPolygonsContainsSelectedLocation(it, address)
                        if (!hasPolygons || isInPolygon) {
                            return addressId
                        }
                        if (deliveryType == "delivery") {
                            addressId = null
                        }
                    }
                }
                return addressId
            }
        } else {
            Timber.e("Unknown address type - $address")
        }
        return null
    }

    private fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    private fun checkIfProviderAddressesEnabled(addressId: String): Boolean {
        return shopRepository.isProviderAddressesEnabled(addressId)
    }

    /**
     * Loads the provider's addresses from the repository and asks whether any of them has a
     * polygon.
     */
    private fun checkIfProviderAddressesHasPolygons(providerId: String): Boolean {
        return shopRepository.isProviderAddressesHasAnyPolygon(shopRepository.getProviderAddressList(providerId))
    }

    /**
     * True as soon as one polygon of the given provider address contains the point; an address
     * with no polygons gives false.
     */
    private fun checkIfProviderAddressPolygonsContainsSelectedLocation(
        providerAddressId: String,
        selectedAddress: Address
    ): Boolean {
        val providerAddressPolygonList = shopRepository.getProviderAddressPolygonList(providerAddressId)
        for (polygon in providerAddressPolygonList) {
            val point = com.braderel.pro.util.polygon.Point.fromLatLng(selectedAddress.location)
            val isInPolygon = PolygonUtils.isLocationExistInPolygon(point, polygon.polygon)
            if (isInPolygon) {
                return true
            }
        }
        return false
    }

    /**
     * Decides how a chosen address binds to the provider and then always ends in setAddress or a
     * city switch. Without a given provider address it picks one by polygon or by nearest
     * distance; it then either warns about a point outside every city, accepts an enabled address
     * of a provider without polygons, switches city for a manual pick elsewhere, or checks
     * polygons and enablement before saving. Every setAddress call here passes "delivery".
     */
    fun handleSelectedAddress(address: Address, providerAddressId: String?, isFromReverse: Boolean) {

        var selectedProviderAddressId = providerAddressId

        // An order without a delivery type is treated as delivery.
        val deliveryType = order.deliveryType ?: "delivery"

        val isDelivery = deliveryType == "delivery"

        val providerId = providerId
//        without a given provider address pick one:
//        if the provider has polygons then take the address whose polygon holds the location
//        else find nearest address
        if (providerId != null && selectedProviderAddressId == null) {
            // Empty addresses skip provider matching, so the provided providerAddressId, possibly
            // null, is kept.
            if (!address.isAddressEmpty()) {
                if (checkIfProviderAddressesHasPolygons(providerId.toString())) {
                    var providerAddressList = getProviderAddresses(providerId.toString())
                    var newProviderAddressId = shopRepository.getProviderAddressIdPolygonForSelectedLocation(
                        providerAddressList,
                        address,
                        deliveryType
                    )

                    // The polygon lookup sets only the local id, while the nearest-address branch
                    // also writes the order and selectedAddress.
                    if (newProviderAddressId != null) {
                        selectedProviderAddressId = newProviderAddressId
                    }
                } else {
                    var selectedProviderAddress = getNearestAddress(providerId.toString(), address)
                    if (selectedProviderAddress != null) {
                        selectedProviderAddressId = selectedProviderAddress.addressId
                        order.providerAddressId = selectedProviderAddress.addressId
                        selectedAddress = selectedProviderAddress
                    }
                }
            }
        }

        // A point outside every known city shows the out-of-area popup but is still saved as the
        // address.
        if (providerId != null && !checkIfAddressIsOnCity(address.location)) {
            val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
            viewState.showPopup(errorMessage)

                // The last argument is true when the cart is empty or exceeds stock at the
                // resolved provider address, so setAddress corrects the cart in those cases.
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
            // Only manual picks switch city: the cart for the old tariff is cleared and
            // locationSetup restarts with the new point; reverse results never trigger a switch.
            if (addressIsInDifferentCity && !isFromReverse) {
                cityIdWasChanged = true
                tariffId?.let { clearCart(it) }
                locationSetup(address.location, false)
                viewState.updateBottomContainer(false)

            } else {

                // With both ids known, an out-of-polygon delivery point warns, an enabled address
                // is written to the order, and a disabled one shows its own message or the generic
                // one.
                if (selectedProviderAddressId != null && providerId != null) {

                    var newProviderAddress = shopRepository.getProviderAddress(selectedProviderAddressId)
                    val isPolygonsExist = checkIfProviderAddressesHasPolygons(providerId)
                    val isPolygonsContainSelectedLocation = checkIfProviderAddressPolygonsContainsSelectedLocation(
                        selectedProviderAddressId,
                        address
                    )

                    if (isPolygonsExist && !isPolygonsContainSelectedLocation && isDelivery) {
                        val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        viewState.showPopup(errorMessage)
                    } else if (checkIfProviderAddressesEnabled(selectedProviderAddressId)) {
                        updateOrderProviderAddressId(selectedProviderAddressId)
                    } else {
                        // The address's own disabled message is preferred when it is not empty.
                        val errorMessage = if (!newProviderAddress?.disabledAddressMessage.isNullOrEmpty()) {
                            newProviderAddress?.disabledAddressMessage!!
                        } else {
                            context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        }
                        viewState.showPopup(errorMessage)
                    }
                    // The address is saved even after a warning popup.
                    setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))
                } else {
                    setAddress(address,  "delivery", !checkRemaindersAvailable(getNewAddressId(address, deliveryType)))

                    // A provider without a matching address means the point is not served, so a
                    // popup follows the save.
                    if (providerId != null) {
                        val errorMessage = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                        viewState.showPopup(errorMessage)
                    }

                }
            }

        }


    }

    /**
     * Contacts of the bound city; a null currentCity passes a null id to the repository.
     */
    fun getCityContact(): List<CityContact> {
        return tenantRepository.getCityContacts(currentCity?.cityId)
    }

    /**
     * Attaches the stored polygons to each provider address so the polygon lookup can test them.
     */
    private fun getProviderAddresses(providerId: String): List<ProviderAddress> {
        var providerAddressList = shopRepository.getProviderAddressList(providerId).toMutableList()

        providerAddressList.forEach {
            it.polygons = shopRepository.getProviderAddressPolygonList(it.addressId)
        }

        return providerAddressList
    }

    fun getNearestAddress(providerId: String, location: LatLng): ProviderAddress? {
        return shopRepository.getNearestProviderAddress(providerId, location)
    }

    /**
     * An empty address has no usable location, so no nearest address is looked up.
     */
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
    /**
     * Clears the stored news, then stores each received item with type "news". The screen list
     * holds a news title plus the first 5 items, or is emptied when none arrive. A success without
     * a list leaves the stored news cleared and skips the UI step.
     */
    private suspend fun requestNewsList() {
        tenantRepository.deleteNewsList()

        val response = tenantRepository.requestNewsListRequest(profile, "1", "news")
        when (response) {
            is RequestResult.Success -> {
                val responseList = (response.data as ProviderNewsListResponse).result?.list
                if (responseList != null) {
                    val newsList = newsItemToNewsMapper.responseToCachedList(responseList)
                    for (news in newsList) {
                        news.type = "news"
                        tenantRepository.upsertNews(news)
                    }
                    if (newsList.isNotEmpty()) {
                        this@MainProviderPresenter.newsList =
                            (listOf(ViewHolderFactory.FullSpanTitle(context.getString(R.string.news)))
                                    + newsList.take(5)).toMutableList()
                    } else {
                        this@MainProviderPresenter.newsList.clear()
                    }

                    withContext(UI, MainProviderPresenterRequestNewsList(this@MainProviderPresenter))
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

    /**
     * Promo items become banners without a title, at most 5; the UI step receives the full mapped
     * list. Stored news are not touched here.
     */
    private suspend fun requestPromoNewsList() {
        val response = tenantRepository.requestNewsListRequest(profile, "1", "promo")
        when (response) {
            is RequestResult.Success -> {
                val responseList = (response.data as ProviderNewsListResponse).result?.list
                if (responseList != null) {
                    val newsList = newsItemToNewsMapper.responseToCachedList(responseList)
                    if (newsList.isEmpty()) {
                        bannerList = ArrayList()
                    } else {
                        newsList.forEach { it.type = "promo" }
                        bannerList = newsList.take(5).toMutableList()
                    }
                    withContext(UI, MainProviderPresenterRequestPromoNewsList(this@MainProviderPresenter, newsList))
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

    /**
     * Does nothing without a tariffId. On success it records the load time in "save_tariff",
     * caches the tariff, writes the id to the order and clears cityIdWasChanged; a null result
     * changes nothing.
     */
    private suspend fun tariffListRequest() {
        val tariff = tenantRepository.getTariffListRequest(profile, tariffId ?: return)

        if (tariff != null) {
            preferencesHelper.saveText("save_tariff", Date().time.toString())

            this.tariff = tariff
            tenantRepository.insertTariffAsync(tariff)

            // Throws if tariffId is null after a successful load.
            order.tariffId = tariffId!!

            cityIdWasChanged = false
        }
    }

    /**
     * A null result or list leaves storyList as it was and skips the UI step.
     */
    private suspend fun getStoryListRequest() {
        val resultRequest: RequestResult<GetStoryListResponse> =
            tenantRepository.getStoryListRequest(profile)
        when (resultRequest) {
            is RequestResult.Success -> {
                if (resultRequest.data.result != null) {
                    if (resultRequest.data.result?.list != null) {
                        storyListMapper.let { smp ->
                            // Only stories that have both content and a preview are shown
                            val result = smp.responseToCachedList(
                                resultRequest.data.result?.list!!
                            ).filter {
                                it.url.isNotEmpty()
                                        && it.previewUrl.isNotEmpty()
                            }
                            // The story list is replaced as a whole, even when the filtered result
                            // is empty.
                            if (result.isEmpty()) {
                                storyList = arrayListOf()
                            } else {
                                storyList = result.toMutableList()
                            }
                            withContext(UI, MainProviderPresenterGetStoryListRequest(this@MainProviderPresenter, result))
                        }
                    }
                }
            }

            is RequestResult.Error -> {
                resultRequest.throwable.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(resultRequest.throwable)
            }

            is RequestResult.Warning -> {
                FirebaseCrashlytics.getInstance().log(resultRequest.info)
            }
        }
    }

    /**
     * Builds the drawer menu in a fixed order from preference flags and the profile. Example: a
     * guest with no DISPLAY_ flags gets payment, help and options, in that order. Authorized users
     * add orders, addresses, coupons and invite entries, plus favorites when a provider is bound.
     * Needs profile to be initialized.
     */
    fun prepareNavItems(): List<DrawerMenuItem> {

        val navItems: MutableList<DrawerMenuItem> = mutableListOf()

        if (preferencesHelper.isPrefEnabled("DISPLAY_TRIPS")) {
            navItems.add(
                DrawerMenuItem(
                    4,
                    R.string.menu_trips
                )
            )
        }

        if (preferencesHelper.isPrefEnabled("DISPLAY_CARGO_TRIPS")) {
            navItems.add(
                DrawerMenuItem(
                    14,
                    R.string.menu_trips_cargo
                )
            )
        }

        // The payment entry shows a label derived from the profile's payment type.
        val cardNo = BusinessUtils.getPaymentLabel(context, profile.paymentType, false)

        navItems.add(
            DrawerMenuItem(
                1,
                R.string.menu_payment_title,
                cardNo
            )
        )

        if (profile.authorized) {
            navItems.add(
                DrawerMenuItem(
                    3,
                    R.string.menu_my_orders_title
                )
            )

            if (providerId != null) {
                navItems.add(
                    DrawerMenuItem(
                        15,
                        R.string.menu_favorites
                    )
                )
            }

            navItems.add(
                DrawerMenuItem(
                    2,
                    R.string.menu_my_addresses_title
                )
            )
        }

        if (profile.authorized) {
            navItems.add(
                DrawerMenuItem(
                    8,
                    R.string.menu_coupons
                )
            )
        }

        if (profile.authorized) {

            navItems.add(
                DrawerMenuItem(
                    11,
                    R.string.menu_invite
                )
            )
        }

        if (preferencesHelper.isPrefEnabled("DISPLAY_NEWS")) {

            navItems.add(
                DrawerMenuItem(
                    13,
                    R.string.news_and_promotions
                )
            )
        }

        navItems.add(
            DrawerMenuItem(
                7,
                R.string.menu_help
            )
        )

        navItems.add(DrawerMenuItem(5, R.string.menu_options_title))

        return navItems
    }

    /**
     * Appends each page to specializationList and recurses while the reported last page exceeds
     * specializationPage. Example: lastPage "3" from page 1 loads pages 2 and 3. Each recursion
     * level ends with its own UI update, so the list is shown once per page loaded. A missing last
     * page counts as 1 and stops the recursion.
     */
    private suspend fun requestSpecializationList() {
        when (val res = shopRepository.getSpecializationListRequest(profile, specializationPage.toString())) {
            is RequestResult.Error -> {
                Timber.w("NetworkError ${res.throwable.message}")
            }

            is RequestResult.Warning -> {
                Timber.w("Specialization is ${res.info}")
            }

            is RequestResult.Success -> {
                res.data.result?.let { data ->
                    specializationItemToSpecializationMapper.let { mapper ->
                        val list: List<Specialization> = mapper.responseToCachedList(data.items)
                        specializationList = (specializationList + list).toMutableList()
                        // Keep loading pages until the last page reported by the server
                        if ((data.meta?.lastPage?.toInt() ?: 1) > specializationPage) {
                            specializationPage++
                            requestSpecializationList()
                        }
                    }
                }
            }
        }

        withContext(UI) {
            showSpecializationList()
        }

    }

    /**
     * Loads the first result page of a badge or sale search for the provider, stores each product
     * with its images, types, properties and remainders, fills cart counts and hands the list to
     * the UI overload of searchItems. A null providerId returns before the request.
     */
    private suspend fun searchItems(
        providerId: String?,
        searchType: String?,
        badgeId: String?
    ) {
        shopRepository.let { shopRepository ->
            shopRepository.searchItemsRequest(
                profile = profile,
                providerId = providerId ?: return,
                page = 1,
                text = null,
                searchType = searchType,
                value = badgeId
            ).let {
                when (it) {
                    is RequestResult.Error -> {
                        it.throwable.printStackTrace()
                    }

                    is RequestResult.Warning -> {
                        Timber.w("ProvidersResponse is ${it.info}")
                    }

                    is RequestResult.Success -> {
                        it.data.let { response ->

                            val itemResponseList =
                                response.result?.items?.takeIf { items ->
                                    items.all { item -> item is ProductItem }
                                }
                            // The response items must all be ProductItem; a missing or mixed list
                            // fails the non-null assertion.
                            val list = productItemToProductMapper.responseToCachedList(
                                itemResponseList!!
                            )

                            for (product in list) {
                                // View type is "badge" for badge searches and "sale_items" for
                                // anything else.
                                product.providerId = providerId
                                product.productViewType = if (searchType == "badge") {
                                    "badge"
                                } else {
                                    "sale_items"
                                }

                                val photoList = mutableListOf<ProductPhoto>()
                                // Old images are removed first so the stored images match the new
                                // list, sorted by position from 0.
                                shopRepository.deleteProductImages(product)
                                var counter = 0
                                for (url in product.images) {
                                    val productPhoto = ProductPhoto(
                                        product.productId,
                                        product.sectionId!!,
                                        url
                                    )
                                    productPhoto.sort = counter
                                    photoList.add(productPhoto)
                                    shopRepository.upsertProductImage(product, productPhoto)
                                    counter++
                                }
                                if (photoList.isNotEmpty()) {
                                    // The first image becomes the product's main photo.
                                    product.photo = photoList[0].url
                                }

                                val tariffId = tariff?.tariffId
                                val productCount =
                                    shopRepository.getProduct(product.productId)
                                // Counts come from the cart only for products already stored and
                                // only when a tariff is loaded.
                                if (productCount != null && tariffId != null) {
                                    product.count = shopRepository.getCartItemCount(
                                        product.productId, tariffId
                                    )
                                }

                                shopRepository.upsertProduct(product)

                                for (productType: ProductType in product.typesList) {
                                    shopRepository.upsertProductType(productType)
                                }

                                for (productProperty: ProductProperty in product.propertyList) {
                                    shopRepository.insertProductProperty(productProperty)
                                }

                                for (productRemainders: ProductRemainders in product.remaindersList) {
                                    shopRepository.upsertProductRemainders(productRemainders)
                                }
                            }

                            withContext(UI) {
                                searchItems(searchType, list, badgeId)
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Loads the bound provider and wires the order to one of its addresses. Only the first
     * returned provider is used; an empty result throws on the index. When the order has no
     * provider address yet, a saved default for this city is preferred, otherwise the nearest
     * address or the provider's first address. The method then configures the screen, loads the
     * catalog, sets isAllowDelivery and runs a reverse lookup.
     */
    private suspend fun requestProviderInfo(latLng: LatLng?, city: City, isGpsAddress: Boolean, config: AppConfig, screenCity: ScreenCity) {
        val requestResult = shopRepository.getProviderListRequest(
            profile,
            "1",
            providerId,
            null,
            tariffId,
            null
        )

        if (requestResult is RequestResult.Success) {
            val providerResult = requestResult.data.result
            // items are used only when every element is a ProviderItem
            @Suppress("UNCHECKED_CAST")
            val providerItems = providerResult?.items?.takeIf { items -> items.all { it is ProviderItem } } as List<ProviderItem>?
            val parsedProviders = providerItemToProviderMapper.responseToCachedList(providerItems!!)

            FirebaseCrashlytics.getInstance().log("GetProviderItems size: ${parsedProviders.size}, parsed: ${parsedProviders.size}, requestdId: ${providerId}, tariffId: ${tariffId}")

            // Falls back to the city centre for the nearest-address search and the reverse lookup.
            val tempLatLng = latLng ?: LatLng(city.lat, city.lon)
            val filledAddressBool = city.cityId == preferencesHelper.getText("PREF_DEFAULT_CITY_ID")
            val filledAddressId = preferencesHelper.getText("PREF_DEFAULT_PROVIDER_ADDRESS_ID")

            // Stores every address of the provider, but only polygons with points.
            val firstProvider = parsedProviders[0]
            // do adds to db
            firstProvider.address.forEach { providerAddress ->
                shopRepository.upsertProviderAddress(providerAddress)

                providerAddress.polygons.forEach { providerAddressPolygon ->
                    if (providerAddressPolygon.polygon.isNotEmpty())
                        shopRepository.upsertProviderAddressPolygon(providerAddressPolygon)
                }
            }
            shopRepository.upsertProvider(firstProvider)

            provider = firstProvider
            var isAddressFilled: Boolean

            // An order that already has a provider address keeps it, and isAddressFilled stays
            // false.
            if (order.providerAddressId == null) {
                val nearestAddress = getNearestAddress(firstProvider.providerId, tempLatLng)

                if (filledAddressBool) {
                    val providerAddress = shopRepository.getProviderAddress(firstProvider.providerId, filledAddressId)

                    if (providerAddress != null) {
                        // The saved pickup point is written to the order before its enabled state
                        // is checked.
                        updateOrderProviderAddressId(filledAddressId)

                        if (providerAddress.isAddressEnabled) {
                            // Saves the enabled pickup point as the address with type "pickup";
                            // the negated stock check decides whether the cart is corrected.
                            setAddress(providerAddress, "pickup", !checkRemaindersAvailable(providerAddress.addressId))
                            isAddressFilled = true
                        } else {
                            // show explanation popup
                            viewState.showPopup(
                                providerAddress.disabledAddressMessage.takeIf {
                                    !it.isNullOrEmpty()
                                } ?: context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                            )
                            isAddressFilled = false
                        }
                    } else {
                        // Falls back to the first provider address when no nearest one is found,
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

            // "items" loads products grouped by sections, "section" loads sections only, and other
            // values load no catalog.
            if (firstProvider.catalogType == "items")
                requestProviderItems()
            else if (firstProvider.catalogType == "section")
                requestProviderSections()

            val availableDeliveryTypes = shopRepository.getProviderAddressAvailableDeliveryTypeList(
                firstProvider.providerId,
                order.providerAddressId
            )
            // Delivery types are read for the provider address now on the order.
            isAllowDelivery = availableDeliveryTypes.any { it == "delivery" }

            // The reverse result is handled unless a saved default address for this city was
            // applied. Example: the filled flag is set, the city matches and the saved pickup
            // point was enabled, so both terms are false and the result is not handled; on a first
            // run the flag is unset and the result is handled.
            requestReverse(
                tempLatLng, isGpsAddress, !(preferencesHelper.isPrefEnabled(
                    "PREF_DEFAULT_ADDRESS_IS_FILLED"
                ) && filledAddressBool) ||
                        if (filledAddressId.isNotEmpty()) !isAddressFilled else !preferencesHelper.isPrefEnabled(
                            "PREF_DEFAULT_ADDRESS_IS_FILLED"
                        )
            )
            // Both values are read on IO and passed to the UI step, which decides whether to offer
            // address selection.
            val addressSelectType = preferencesHelper.getText("SHOW_ADDRESS_SELECT")
            val everShownAddressSelect = preferencesHelper.isPrefEnabled("ADDRESS_SELECTION_WAS_SHOWN")

            withContext(UI, MainProviderPresenterRequestProviderInfo(this@MainProviderPresenter, everShownAddressSelect, addressSelectType))
        } else {
            if (requestResult is RequestResult.Warning)
                Timber.w("ProvidersResponse is ${requestResult.info}")
            else if (requestResult is RequestResult.Error)
                requestResult.throwable.printStackTrace()
        }
    }

    /**
     * Pages through the provider list for a specialization, appending each page and updating the
     * screen once the last page is reached. Example: lastPage 3 runs pages 1, 2 and 3 as chained
     * jobs. A missing lastPage counts as the current page and ends the chain.
     */
    fun requestProviderInfo(specializationId: String?) {
        if (providerListPage == 1)
            providerList.clear()

        val jobIsActive = providerListJob?.isActive == true

        // The recursive call is made from inside the still-active job, so pages above 1 bypass the
        // active-job guard, and each new job replaces providerListJob.
        if (!jobIsActive || providerListPage > 1) {
            providerListJob = presenterScope.launch(IO) {
                val requestResult = shopRepository.getProviderListRequest(
                    profile,
                    providerListPage.toString(),
                    null,
                    specializationId,
                    tariffId,
                    null
                )

                if (requestResult is RequestResult.Success) {
                    val providerResult = requestResult.data.result
                    val lastPage = providerResult?.meta?.lastPage?.toInt() ?: providerListPage
                    // items are used only when every element is a ProviderItem
                    @Suppress("UNCHECKED_CAST")
                    val providerItems = providerResult?.items?.takeIf { items -> items.all { it is ProviderItem } } as List<ProviderItem>?
                    val parsedProviders = providerItemToProviderMapper.responseToCachedList(providerItems!!)

                    // do adds to db
                    parsedProviders.forEach { provider ->
                        provider.address.forEach { providerAddress ->
                            shopRepository.upsertProviderAddress(providerAddress)
                        }
                        // Providers and their addresses are stored, but polygons are not saved on
                        // this path.
                        shopRepository.upsertProvider(provider)
                    }
                    providerList.addAll(parsedProviders)

                    if (lastPage <= providerListPage) {
                        withContext(UI) { updateProviderScreenContent(specializationId) }
                    } else {
                        providerListPage = providerListPage + 1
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

    /**
     * Replaces sectionList with the provider's top-level sections and stores each as a common
     * section. A missing providerId throws IllegalArgumentException, and a mixed or missing item
     * list fails the assertion.
     */
    private suspend fun requestProviderSections() {
        val providerId = providerId ?: throw IllegalArgumentException("Unknown provider id")

        when (val response = shopRepository.getProviderSectionsRequest(profile, providerId, null)) {
            is RequestResult.Success -> {
                sectionList.clear()
                // Items are only accepted when every element is a section item
                sectionList.addAll(
                    sectionResponseToSectionMapper.responseToCachedList(
                        response.data.result?.items?.takeIf { items ->
                            items.all { it is SectionsResultItem }
                        }!!
                    )
                )

                sectionList.forEach { section ->
                    section.providerId = providerId
                    section.type = Section.SECTION_TYPE_COMMON
                    shopRepository.upsertSection(section)
                }
                // The view gets a new list object rather than the one that was just cleared and
                // refilled.
                sectionList = sectionList.toMutableList()
                withContext(UI) {
                    viewState.showSectionList(sectionList)
                }
            }
            is RequestResult.Error -> response.throwable.printStackTrace()
            is RequestResult.Warning -> Timber.w("ProviderSectionResponse is ${response.info}")
        }
    }

    /**
     * Promo sections are kept only in memory; unlike requestProviderSections, nothing is stored in
     * the repository.
     */
    private suspend fun requestPromoSectionList() {
        val providerId = providerId ?: return

        when (val response =
            shopRepository.getProviderSectionsRequest(profile, providerId, "promo_sections")) {
            is RequestResult.Success -> sectionResponseToSectionMapper
                .responseToCachedList(
                    response.data.result?.items?.takeIf { items ->
                        items.all { it is SectionsResultItem }
                    }!!
                ).also { promoSections ->
                    promoSections.forEach { section ->
                        section.providerId = providerId
                        section.type = Section.SECTION_TYPE_PROMO
                    }
                    promoSectionList = promoSections.toMutableList<IHasId>()
                    withContext(UI) {
                        viewState.showPromoSectionList(promoSections)
                    }
                }
            is RequestResult.Error -> response.throwable.printStackTrace()
            is RequestResult.Warning -> Timber.w("Provider promo section response is ${response.info}")
        }
    }

    /**
     * Rebuilds the product catalog for the provider. Without a provider address only the content
     * plug is shown. Otherwise every section's products are stored with images, types, properties
     * and remainders, category titles are inserted when there is more than one section, and the
     * property filter types are saved. Example: sections of 3 and 2 products give 7 entries
     * (title, 3, title, 2); a single section gives just its products.
     */
    private suspend fun requestProviderItems() {
        productList.clear()
        sectionList.clear()
        sectionResponseList.clear()

        if (order.providerAddressId == null) viewState.showContentPlug()
        else {
            // Both ids are required here; a null value throws IllegalArgumentException out of the
            // coroutine.
            val providerId = providerId ?: throw IllegalArgumentException("Provider id is null")
            val tariffId = tariffId ?: throw IllegalArgumentException("Tariff id is null")

            when (val response = shopRepository.getProviderItems(profile, providerId, null)) {
                is RequestResult.Success -> response.data.result!!.also { providerItems ->
                    val providerSectionList = sectionWithProductResponseToSectionMapper
                        .responseToCachedList(
                            providerItems.sections.takeIf { sections ->
                                sections.all { it is SectionsItem }
                            }!!
                        )

                    val propertyTypesList = sectionPropertiesToPropertyMapper
                        .responseToCachedList(
                            providerItems.sectionProperties.takeIf { properties ->
                                properties.all { it is PropertiesItem }
                            }!!
                        )

                    providerSectionList.forEachIndexed { index, section ->
                        if (index == 0) section.isChecked = true

                        if (providerSectionList.size > 1)
                            productList.add(CategoryTitle(section.sectionId, section.name))

                        section.providerId = providerId
                        section.type = Section.SECTION_TYPE_MINI

                        var productCount = 0
                        section.productList.forEach { product ->
                            product.providerId = providerId
                            product.sectionId = section.sectionId

                            val productPhotoList = mutableListOf<ProductPhoto>()

                            shopRepository.deleteProductImages(product)

                            product.images.forEachIndexed { i, photo ->
                                ProductPhoto(
                                    product.productId,
                                    product.sectionId!!,
                                    photo
                                ).also { productPhotoList.add(it).apply { it.sort = i } }
                                    .also { productPhoto ->
                                        shopRepository.upsertProductImage(
                                            product,
                                            productPhoto
                                        )
                                    }
                            }

                            if (productPhotoList.isNotEmpty())
                                product.photo = productPhotoList[0].url

                            // Cart counts are filled only for products that were already stored
                            // before this upsert.
                            if (shopRepository.getProduct(product.productId) != null) {
                                product.count = shopRepository.getCartItemCount(
                                    product.productId,
                                    tariffId
                                )
                            }
                            shopRepository.upsertProduct(product).also { productCount++ }

                            product.typesList.forEach { productType ->
                                shopRepository.upsertProductType(productType)
                            }

                            product.propertyList.forEach { productProperty ->
                                shopRepository.insertProductProperty(productProperty)
                            }

                            product.remaindersList.forEach { remainders ->
                                shopRepository.upsertProductRemainders(remainders)
                            }

                            productList.add(product)
                        }
                        // productCount is the number of products upserted in this section.
                        section.productCount = productCount
                        shopRepository.upsertSection(section)
                        sectionList.add(section)
                        sectionResponseList.add(section)
                    }

                    propertyTypesList.forEach { type ->
                        shopRepository.insertPropertyType(type)
                        type.propertyList.forEach { shopRepository.insertProperty(it) }
                    }

                    // The reserve copy is what an empty filter restores.
                    productListReserved.clear()
                    productListReserved.addAll(productList)

                    catalogData = listOf(
                        RecyclerViewInnerItemList(
                            productList,
                            Date().time,
                            4
                        )
                    )

                    withContext(UI) {
                        showProviderItems(propertyTypesList)
                    }
                }
                is RequestResult.Error -> response.throwable.printStackTrace()
                is RequestResult.Warning -> Timber.w("ProviderItemsResponse is ${response.info}")
            }
        }
    }

    /**
     * Rebuilds productList from the selected filter properties. Products are collected once each
     * across all properties, and a section title is added before the first product seen from each
     * section. Example: properties matching products A and B in section S and C in T give title S,
     * A, B, title T, C. No match shows a plug; an empty selection restores the reserve. Repository
     * calls run on the caller's thread.
     */
    fun prepareFilteredProductList(selectedTypeList: List<Property>) {
        val checkedSectionList = mutableListOf<String>()
        var checkedProductList = mutableListOf<String>()

        productList.clear()

        if (selectedTypeList.isNotEmpty()) {
            // A non-empty filter drops the selected category.
            selectedCategoryId = null
            selectedTypeList.forEach {
                val propertyList = shopRepository.getProductPropertyList(it.propertyId, it.typeId)
                propertyList.forEach { productProperty ->
                    if (!checkedProductList.contains(productProperty.productId)) {
                        val product =
                            shopRepository.getProduct(productProperty.productId)
                        if (product != null) {
                            checkedProductList.add(productProperty.productId)
                            if (product.sectionId != null) {
                                if (!checkedSectionList.contains(product.sectionId!!)) {
                                    checkedSectionList.add(product.sectionId!!)
                                    shopRepository.getSection(product.sectionId!!)?.also { section ->
                                        productList.add(CategoryTitle(section.sectionId, section.name))
                                    }
                                }
                            }
                            productList.add(product)
                        }
                    }
                }
            }
            if (productList.isEmpty()) {
                productList.add(
                    ViewHolderFactory.ContentPlug(
                        text = context.getString(R.string.filter_product_result_is_empty),
                        resourceId = R.drawable.magnifier
                    )
                )
            }
        } else {
            productList.addAll(productListReserved)
        }
        viewState.showProductList(
            sectionList,
            productList,
            selectedTypeList.isNotEmpty()
        )
    }

    /**
     * Order status and type values compared in checkOrderAndAddress.
     */
    companion object {
        const val STATUS_NEW = "new"
        const val STATUS_HOLD = "hold"

        const val ORDER_TAXI = "TAXI"
        const val ORDER_SHOP = "SHOP"
        const val ORDER_TAXI_OFFERED = "TAXI_OFFERED"
    }

    /**
     * Reloads the profile, flags a city change when the city id differs from the cached profile,
     * restores the order and address, then runs the UI part.
     */
    fun resumeScreenSession(shouldCheckActiveOrder: Boolean) {
        presenterScope.launch(IO) {
            val tempProfile = profileRepository.getProfileAsync()
            if (this@MainProviderPresenter::profile.isInitialized && tempProfile.cityId != profile.cityId) {
                cityIdWasChanged = true
            }
            profile = tempProfile
            // This must finish before the UI step, which reads the tariff it sets.
            checkOrderAndAddress(shouldCheckActiveOrder)
            withContext(UI) { resumeScreenSession() }
        }
    }

    /**
     * Removes the product's cart line, refreshes its count from storage and redraws it; returns
     * the repository result, or 0 when the product is not in the cart.
     */
    fun deleteCartItem(product: Product): Int {
        product.run {
            val cartItem = findCartItem(product.productId)
            if (cartItem != null) {
                val result = shopRepository.deleteCartItem(cartItem.id)
                count = getProductCount(cartItem.productId)
                viewState.showUpdatedProduct(product)
                return result
            }
            return 0
        }
    }

    /**
     * Looks up by the order's tariff, so order must be initialized.
     */
    private fun findCartItem(productId: String): CartItem? {
        return shopRepository.getCartItem(productId, order.tariffId)
    }

    /**
     * Without a tariffId the local cart is left as it was.
     */
    fun refreshCartList() {
        tariffId?.let { cartList = shopRepository.getCartList(it).toMutableList() }
    }

    fun getSectionByName(name: String): Section? = shopRepository.getSectionByName(name)

    fun getSection(sectionId: String): Section? {
        return shopRepository.getSection(sectionId)
    }

    fun clearCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }

    /**
     * Adds one unit of the product's current type to the cart. The line is built with quantity 0
     * so the stock check asks whether at least one unit remains; it then becomes 1. A null typeId
     * or sectionId throws. The product type is stored too, so later price lookups by type find it.
     */
    fun insertCartItemFromCatalog(product: Product) {
        var cartItem = CartItem()
        product.run {
            cartItem.productName = this.name
            cartItem.productId = productId
            cartItem.providerId = providerId
            cartItem.sort = 0
            cartItem.typeId = typeId!!
            cartItem.typeName = typeName
            cartItem.tariffId = tariffId
            cartItem.sectionId = sectionId!!
            cartItem.quantity = 0
            cartItem.price = RoundUtils.formatPrice(typeCost?.toDoubleOrNull())
            cartItem.priceWithDiscount =
                RoundUtils.formatPrice(typeCostDiscount?.toDoubleOrNull(), true)
            cartItem.additiveCost = "0.00"
            cartItem.additiveIds = ""
        }
        if (isRemaindersAvailable(cartItem, true)) {
            cartItem.quantity = 1

            val productType = ProductType(
                cartItem.typeId,
                cartItem.typeName ?: "",
                cartItem.price,
                cartItem.priceWithDiscount,
                product.typeDescription ?: ""
            )
            productType.productId = product.productId
            // The new count is the stored count plus one, computed before the cart line is
            // inserted.
            product.count = getProductCount(product.productId) + 1
            cartList.add(cartItem)
            shopRepository.upsertProductType(productType)
            shopRepository.insertCartItem(cartItem)

            viewState.showUpdatedProduct(product)
        } else {
            Timber.w("Has no remainders for ${cartItem.productName}")
        }
    }

    /**
     * Only increases are checked. Example: quantity 2 with 3 remaining gives true, quantity 3
     * gives false. Decreases, a missing provider address and a missing remainder record all allow
     * the change.
     */
    private fun isRemaindersAvailable(cartItem: CartItem, isPositiveShift: Boolean): Boolean {
        if (isPositiveShift) {
            if (order.providerAddressId != null) {
                val remains =
                    shopRepository.getProductRemainders(
                        cartItem.productId,
                        order.providerAddressId!!,
                        cartItem.typeId
                    )
                return if (remains != null) {
                    cartItem.quantity < remains.count
                } else {
                    true
                }
            } else {
                Timber.e("Provider address id is null")
            }
        }
        return true
    }

    /**
     * Products already in the cart are checked against remainders; others are checked for stock at
     * the order's provider address.
     */
    fun isRemaindersAvailable(product: Product): Boolean {
        findCartItem(product.productId)?.run { return isRemaindersAvailable(this, true) }
            ?: return isProductInStock(product)
    }

    /**
     * Without a provider address, every product counts as out of stock.
     */
    fun isProductInStock(product: Product): Boolean {
        order.providerAddressId?.let {
            return shopRepository.isProductOnStock(product.productId, it)
        }
        return false
    }

    fun getProductCount(productId: String): Int {
        return shopRepository.getProductCount(productId)
    }

    /**
     * Persists the id first, then mirrors it on the in-memory order.
     */
    fun updateOrderProviderAddressId(addressId: String?) {
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.providerAddressId = addressId
    }

    fun updateSectionCheck(section: Section) {
        shopRepository.setSectionChecked(section.sectionId, section.isChecked)
    }

    /**
     * Changes the product's cart line by one unit if stock allows; increases refresh the line's
     * price from its product type (except cutlery). The new count is the stored count plus the
     * change, computed before the line is saved. Products not in the cart are ignored.
     */
    fun updateQuantity(product: Product, isPositiveShift: Boolean) {
        findCartItem(product.productId)?.let {
            val value = if (isPositiveShift) 1 else -1
            if (isRemaindersAvailable(it, isPositiveShift)) {
                if (it.productId != "cutlery") {
                    getProductType(it.productId, it.typeId)?.run {
                        it.price = this.cost
                        it.priceWithDiscount =
                            RoundUtils.formatPrice(costWithDiscount?.toDoubleOrNull(), true)
                    }
                }

                product.count = getProductCount(it.productId) + value
                it.quantity += value
                shopRepository.updateCartItem(it)
                viewState.showUpdatedProduct(product)
            }
        }
    }

    fun getCartList(tariffId: String): List<CartItem> {
        return shopRepository.getCartList(tariffId)
    }

    fun getProduct(cartItem: CartItem): Product? {
        return shopRepository.getProduct(cartItem.productId)
    }

    fun getProductType(productId: String, typeId: String): ProductType? {
        return shopRepository.getProductType(productId, typeId)
    }

    /**
     * A cart item without a tariff yields null.
     */
    fun getCartItem(cartItem: CartItem): CartItem? {
        cartItem.tariffId?.let {
            return shopRepository.getCartItem(cartItem.productId, it, cartItem.typeId)
        }
        return null
    }

    fun findCutlery(tariffId: String): CartItem? {
        return shopRepository.getCartItem("cutlery", tariffId)
    }

    /**
     * Chooses which order the screen works with. An active order wins when requested: it becomes
     * order, and its kind decides the UI action. Example: type TAXI_OFFERED with status "new"
     * gives TAXI_OFFERED; with status "hold" it gives TAXI. Otherwise the temp order is used, or a
     * new one is created, and its tariff, provider and address are restored before setAddress
     * reapplies the address.
     */
    private suspend fun checkOrderAndAddress(withActiveOrder: Boolean) {
        val activeOrder: Order? = orderRepository.getActiveOrderAsync()
        val tempOrder: Order? = orderRepository.getTempOrderAsync()
        if (activeOrder != null && withActiveOrder) {
            val lastAction: String? = when {
                // Any order that is neither a new offered taxi nor a shop order is treated as a
                // taxi.
                activeOrder.orderType == ORDER_TAXI_OFFERED && activeOrder.status == STATUS_NEW ->
                    ORDER_TAXI_OFFERED
                activeOrder.orderType == ORDER_SHOP -> ORDER_SHOP
                else -> ORDER_TAXI
            }
            order = activeOrder
            withContext(UI, MainProviderPresenterCheckOrderAndAddress(this@MainProviderPresenter, activeOrder, lastAction!!))
            return
        }
        // A freshly created temp order has no address to restore, so the method stops here.
        if (tempOrder == null) {
            prepareTempOrder()
            return
        }
        order = tempOrder
        if (tempOrder.tariffId.isNotEmpty()) {
            val tariff: Tariff? = tenantRepository.getTariffAsync(tempOrder.tariffId)
            tariff?.run {
                this@MainProviderPresenter.tariff = this
                // The tariff's own ids fill the presenter, and a providerId of "0" becomes null
                // (aggregator mode).
                this@MainProviderPresenter.tariffId = tariffId
                this@MainProviderPresenter.providerId = providerId.takeIf { it != "0" }
            }
        }

        val address: BaseAddress?
        val providerAddressId: String? = tempOrder.providerAddressId
        val deliveryType: String = tempOrder.deliveryType ?: "delivery"
        val addresses: List<BaseAddress>? = orderRepository.getAddressesAsync(tempOrder.id)
        // A null address list stops the restore before setAddress.
        if (addresses == null) {
            Timber.e("Addresses by order is null!")
            return
        }
        // Delivery orders and orders without a pickup point restore their first stored address;
        // pickup orders restore the provider address.
        address = if (deliveryType == "delivery" || providerAddressId == null) {
            orderRepository.getFirstAddressAsync(tempOrder.id)
        } else {
            shopRepository.getProviderAddressAsync(providerAddressId)
        }
        selectedAddress = address
        selectedAddress?.let {
            setAddress(
                it,
                deliveryType,
                !checkRemaindersAvailable(getNewAddressId(it, deliveryType))
            )
        }
    }

    /**
     * Creates a temporary order, fills in its bonus, uuid, type and tariff,
     * and stores it as the current order.
     */
    private suspend fun prepareTempOrder() {
    	// Inserts a "temp" order and reloads it by id; if that lookup returns null, nothing is
    	// filled in and the order field is left as it was.
    	val orderId = orderRepository.insertOrderAsync(Order("temp"))
    	orderRepository.getOrder(orderId)?.let { order ->
    		if(profile.paymentBonus == 1) order.bonus = profile.bonusValue
    		order.uuid = UUID.randomUUID().toString()
    		order.orderType = "SHOP"
    		// A missing tariffId is stored as an empty string.
    		order.tariffId = tariffId ?: ""
    		updateOrder(order)
    	}
    }
    
    /**
     * Sets the field first, then persists the order.
     */
    private suspend fun updateOrder(order: Order) {
    	this.order = order
    	orderRepository.updateOrderAsync(order)
    }
    
    /**
     * Lets callers test the lateinit order before reading it, since reading it unset throws.
     */
    val isOrderInitialized : Boolean get() = ::order.isInitialized
}
