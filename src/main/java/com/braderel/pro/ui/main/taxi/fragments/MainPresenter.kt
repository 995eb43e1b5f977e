/*
 * Presenter for the taxi main screen that keeps the order being composed, its route addresses, the
 * client profile and the chosen tariff, and pushes every change to the MainView viewState. Data
 * comes from repositories, either through RequestCallbackListener callbacks or through coroutines
 * run on IO in presenterScope, then goes into presenter fields and on to the view on the UI
 * dispatcher. The tariff list request refills stored tariffs, tariff groups and handleTariffList
 * pick the selected tariff, and the price, costing, car and map-object requests all depend on that
 * selection. Most methods read the lateinit order, so checkOrderAndAddress or prepareTempOrder
 * must assign it first.
 */
package com.braderel.pro.ui.main.taxi.fragments

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestGeoResult
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.ClientHistoryAddressesResponse
import com.braderel.pro.data.network.response.ClientOwnAddressResponse
import com.braderel.pro.data.network.response.CostingOrderResult
import com.braderel.pro.data.network.response.GetCarsResponse
import com.braderel.pro.data.network.response.boats.GetMapObjects
import com.braderel.pro.data.storage.mappers.MapObjectsMapper
import com.braderel.pro.data.network.response.geo.ReverseItem
import com.braderel.pro.data.network.response.geo.ReverseResponse
import com.braderel.pro.data.network.response.order.CreateOrderResult
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.order.PrepareOrderResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffGroupListResult
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.CarItemToCarMapper
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffGroupResponseToTariffGroupMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.ui.main.taxi.list.ChooseDestinationButton
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

/**
 * IO and UI default to Dispatchers.IO and Dispatchers.Main but are constructor parameters, so
 * other dispatchers can be passed in. Every coroutine below is launched on IO and returns to UI
 * through withContext before touching the view.
 */
class MainPresenter(
    internal val context: Context,
    private val carItemToCarMapper: CarItemToCarMapper,
    internal val geoRepository: GeoRepository,
    internal val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val preferencesHelper: PreferencesHelper,
    private val tariffResponseToTariffMapper: TariffResponseToTariffMapper,
    private val tenantRepository: TenantRepository,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val tariffGroupResponseToTariffGroupMapper: TariffGroupResponseToTariffGroupMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    internal val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<MainView>() {

    /**
     * Reading this before checkOrderAndAddress or prepareTempOrder assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var order: Order
    /**
     * Null until checkProfileUpdates or refreshProfile runs. Most requests return early while it
     * is null, but createOrder and requestOrderInfo dereference it with !! and throw instead.
     */
    var profile: Profile? = null
    /**
     * The currently chosen tariff. getTariffListRequest and clearTariffList reset it to null, and
     * onTariffSelected (also reached from handleTariffList) sets it again; orderPriceRequest and
     * the car requests do nothing while it is null.
     */
    var tariff: Tariff? = null
    var tariffGroup: TariffGroup? = null
    /**
     * Index 0 is the pickup point. The list starts with one placeholder holding the loading text,
     * and reverse geocoding replaces that entry only while the list holds at most one address.
     */
    var addressList: List<Address> = mutableListOf(
        Address(true, "FAKE", context.getString(R.string.loading))
    )
    /**
     * Tariffs mapped from the last successful tariff list response; costingRequest writes its
     * prices into these objects.
     */
    private var tariffResList: List<Tariff> = emptyList()
    /**
     * Four fake instances act as placeholders until handleTariffList replaces them with the
     * filtered list of the active group.
     */
    var tariffList: List<Tariff> = Array(4) { Tariff.createFakeInstance() }.toMutableList()
    /**
     * Each pair flags whether its group is the selected one; onTariffGroupSelected and
     * getTariffGroupListRequest keep at most one flag true.
     */
    var tariffGroupList: MutableList<Pair<Boolean, TariffGroup>> = mutableListOf()

    /**
     * Last city passed to isCityChanged; getLocalTariffList reads local tariffs for it.
     */
    private var currentCity: City? = null
    /**
     * Each of these three jobs is cancelled before a new one is launched, so only the latest
     * request of its kind can write results.
     */
    private var orderPriceJob: Job? = null
    private var tariffListJob: Job? = null
    private var distanceMatrix: Job? = null
    /**
     * Last pair passed to updateMarker, kept even when it is null.
     */
    private var marker: Pair<Boolean, Pair<Boolean, String>>? = null

    /**
     * checkProfileUpdates runs before viewState.init, so the profile and map commands are issued
     * before init.
     */
    override fun onFirstViewAttach() {
        checkProfileUpdates()

        viewState.init()
    }

    /**
     * Reads the stored profile synchronously on the calling thread, unlike getProfileAsync used
     * inside the coroutines.
     */
    fun fetchProfile(): Profile {
        return profileRepository.getProfile()
    }

    /**
     * Null when no tariff is selected; otherwise a mutable copy of the stored option list for that
     * tariff id.
     */
    private fun getOptions(): List<TariffOption>? {
        return tariff?.tariffId?.let {
            tenantRepository.getTariffOptionList(it).toMutableList()
        }
    }

    /**
     * Stores the argument on every call, so a second call with the same city returns false. Null
     * after null counts as unchanged.
     */
    fun isCityChanged(city: City?): Boolean {
        val cityChanged = city != currentCity
        currentCity = city
        return cityChanged
    }

    /**
     * The first call, when no profile is held yet, always restarts the map. Later calls restart it
     * only if the map value differs, and otherwise only ask the view to check its controller.
     * Tariffs are reloaded only when name, clientType or authorized changed; for example,
     * authorized going from false to true triggers getTariffListRequest. The view gets the new
     * profile in every case.
     */
    fun checkProfileUpdates() {
        val pr = fetchProfile()
        val prev = profile
        profile = pr
        when {
            prev != null -> {
                // check if client map changed
                if (prev.map != pr.map)
                    viewState.restartMap(pr.map)
                else
                    viewState.checkMapController(pr.map)

                // check if client info changed - then request for tariffs
                if (prev.name != pr.name
                    || prev.clientType != pr.clientType
                    || prev.authorized != pr.authorized
                ) {
                    getTariffListRequest()
                }
            }
            else -> {
                viewState.restartMap(pr.map)
            }
        }

        viewState.showProfile(pr)
    }

    /**
     * With exactly one active order and withActiveOrder set, the view starts tracking that order.
     * Otherwise, including when there are two or more active orders, the stored temp order is
     * resumed, or a new one is created when none exists.
     */
    fun checkOrderAndAddress(withActiveOrder: Boolean) {
        val tempOrder = orderRepository.getTempOrder()
        val orderList = orderRepository.getActiveOrderList()

        if (orderList.size == 1 && withActiveOrder) {
            orderRepository.getActiveOrder()?.let { order ->
                this.order = order
                // TAXI_OFFERED is kept only while the status is "new"; a TAXI_OFFERED order with
                // any other status is tracked as TAXI.
                val orderType = when {
                    order.orderType == "TAXI_OFFERED" && order.status == "new" -> "TAXI_OFFERED"
                    order.orderType == "SHOP" -> "SHOP"
                    else -> "TAXI"
                }

                viewState.startTracking(
                    orderId = order.orderId,
                    orderNumber = order.orderNumber,
                    orderType = orderType,
                    orderStatus = order.status,
                    offeredPrice = null
                )
            }
        } else {
            when (tempOrder) {
                null -> this.prepareTempOrder()
                else -> {
                    this.order = tempOrder

                    when {
                        // The tariff is reloaded from storage only after a tariff list job has run
                        // and finished. When no job was ever started, null == false is false, so
                        // the in-memory tariff is kept, and it is also kept while a job is still
                        // running.
                        tariffListJob?.isActive == false ->
                            this.tariff = tenantRepository.getTariff(order.tariffId)
                    }

                    // Addresses are keyed by the local row id, while the passenger below is looked
                    // up by the server orderId.
                    this.addressList = orderRepository.getAddresses(order.id)

                    this.tariff?.let {
                        tenantRepository.getSelectedTariffOptionList(it.tariffId).let { opts ->
                            viewState.showTariffOptionsAllowed(it.optionList.isNotEmpty(), opts.isNotEmpty())
                        }
                    }

                    this.order.passenger = orderRepository.getPassenger(order.orderId)

                    this.viewState.showOrder(order)

                    // The placeholder only goes to the view; when storage held no addresses, the
                    // addressList field itself stays empty.
                    val addressList =
                        addressList.ifEmpty {
                            mutableListOf(
                                Address(
                                    true,
                                    "FAKE",
                                    context.getString(R.string.loading)
                                )
                            )
                        }
                    viewState.showAddressList(addressList, true)
                }
            }
        }
    }

    /**
     * Does nothing when a temp order is already stored, so repeated calls never create a second
     * one. Otherwise a fresh Order("temp") row is inserted, read back by its id and given a new
     * random UUID.
     */
    fun prepareTempOrder() {
        if (orderRepository.getTempOrder() == null) {
            viewState.showCurrentLocation()

            val idLong = orderRepository.insertOrder(
                Order("temp")
            )

            val order = orderRepository.getOrder(idLong)!!

            order.uuid = UUID.randomUUID().toString()

            // When tariffs are already stored, the first one becomes the selected tariff and is
            // written into the order; otherwise the order is left without a tariff until the
            // tariff list request selects one.
            when {
                tenantRepository.getTariffList().isNotEmpty() -> {
                    Timber.w("Tariff list from database is filled! Check this pls")
                    val tariff = tenantRepository.getTariffList()[0]
                    tariff.isSelected = true
                    order.apply {
                        tariffId = tariff.tariffId
                        tariffName = tariff.tariffName
                    }
                    this.tariff = tariff
                }
                else -> Timber.e("Tariff list from database is empty")
            }

            this.order = order
            // Persists the new order, including its uuid and tariff, and shows it.
            this.updateOrder(this.order)
        }
    }

    /**
     * Requires order to be assigned; the time string is stored as given and persisted at once.
     */
    fun prepareOrderTime(orderTime: String) {
        order.orderTime = orderTime
        updateOrder(order)
    }

    fun refreshProfile() {
        profile = fetchProfile()
    }

    /**
     * The tariff is flagged and stored on the caller's thread before the background task starts,
     * so reads right after this call already see it. Other tariffs' isSelected flags are not
     * cleared here.
     */
    fun onTariffSelected(tariff: Tariff) {
        tariff.also {
            it.isSelected = true
            this.tariff = it
        }

        presenterScope.launch(IO) { onTariffSelectedTask(tariff, this@MainPresenter) }
    }

    /**
     * Joins the names of the selected options with ", " and no trailing separator; options named
     * A, B and C give "A, B, C", and no options give an empty string.
     */
    fun getTariffOptionNames(tariffId: String): String {
        val options = tenantRepository.getSelectedTariffOptionList(tariffId)
        val sb = StringBuilder()

        options.forEachIndexed { i, opt ->
            sb.append(opt.name)

            if (i < options.size - 1)
                sb.append(", ")
        }

        return sb.toString()
    }

    /**
     * Rewrites each pair in place, flagging only the group equal to the argument; replacing
     * elements during forEachIndexed is not a structural change to the list.
     */
    fun onTariffGroupSelected(tariffGroup: TariffGroup) {
        this.tariffGroup = tariffGroup

        tariffGroupList.forEachIndexed { i, item ->
            tariffGroupList[i] = Pair(item.second == tariffGroup, item.second)
        }
    }

    /**
     * Does nothing without a profile. Only the first result is used; an empty result list makes a
     * blank address marked isGps.
     */
    fun requestReverse(latLng: LatLng) {
        val profile = this.profile ?: return
        geoRepository.getReverseRequest(profile, latLng, "1",
            object : RequestCallbackListener {
                override fun onSuccess(list: List<Any>) {
                    var address = Address().also { it.orderId = order.id }
                    if (list.isNotEmpty()) {
                        // The callback list is cast to ReverseItem, so an element of another type
                        // throws ClassCastException here.
                        val item = list[0] as ReverseItem
                        address = reverseAddressToAddressMapper.responseToCached(item.address)
                    } else {
                        address.isGps = true
                    }

                    // create dummy stub
                    if (address.label.isEmpty())
                        address.label = context.getString(R.string.address_by_gps)

                    // Marks the address as coming from reverse geocoding, next to the HISTORY and
                    // SAVED sources used elsewhere.
                    address.useType = "REVERSE"

                    // update if list holds at most one address
                    if (addressList.size <= 1) {
                        // For a GPS stub, street takes the label the address held before this
                        // block and city is cleared.
                        if (address.isGps) {
                            address.apply {
                                city = ""
                                label = context.getString(R.string.address_by_gps)
                                street = address.label
                            }
                        }

                        // Only a GPS stub takes the tapped coordinates; a geocoded address keeps
                        // the coordinates from the mapper.
                        if (address.isGps)
                            address.apply {
                                lat = latLng.latitude.toString()
                                lon = latLng.longitude.toString()
                            }

                        // The hash is computed after every field is set, because updateAddresses
                        // removes duplicates by hash.
                        address.hash = BusinessUtils.addressHashString(address)
                        // Works on a copy: the entry is added when the list is empty, otherwise it
                        // replaces index 0, keeping the pickup at position 0.
                        addressList = addressList.toMutableList().apply {
                            if (isEmpty())
                                add(address)
                            else
                                set(0, address)
                        }
                        updateAddresses(addressList, true)
                        // Stops further reverse requests after the pickup has been filled.
                        viewState.allowReverseRequest(false)
                    }
                }

                override fun onPostExecute() {}

                // On failure the same kind of GPS stub is built straight from the tapped
                // coordinates, so the pickup is still set when geocoding fails.
                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()

                    // create dummy stub
                    if (addressList.size <= 1) {
                        val address = Address()
                        address.orderId = order.id
                        address.label = context.getString(R.string.address_by_gps).also {
                            address.street = it
                        }
                        address.lat = latLng.latitude.toString()
                        address.lon = latLng.longitude.toString()
                        address.city = ""

                        address.useType = "REVERSE"

                        address.hash = BusinessUtils.addressHashString(address)
                        addressList = addressList.toMutableList().apply {
                            if (isEmpty())
                                add(address)
                            else
                                set(0, address)
                        }
                        updateAddresses(addressList, true)
                        viewState.allowReverseRequest(false)
                    }
                }

                override fun onPreExecute(disposable: Disposable) {}
            })
    }

    /**
     * Builds the list for the address picker. For an authorized client, combine waits for both
     * single-emission flows and hands them to fetchAddressListResult together with addressList;
     * the bare collect() is what runs them. Unauthorized clients get only the buttons.
     */
    fun fetchAddressList(
        withCurrentLocation: Boolean = false,
        withMapSelection: Boolean = false
    ) {
        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            val addressList = mutableListOf<Any>()

            if (profile.authorized) {
                clientAddressListRequest().combine(
                    historyAddressListRequest()
                ) {
                    clientAddressList, historyAddressList ->

                    return@combine fetchAddressListResult(
                        saveAddressList = addressList,
                        clientAddressList = clientAddressList,
                        historyAddressList = historyAddressList
                    )
                }.collect()
            }

            // Each insertion goes to index 0, so with both flags set the final order is
            // ChooseDestinationButton, CURRENT, SELECT_ON_THE_MAP, then the fetched addresses.
            if (withMapSelection)
                addressList.add(0, Address(true, "SELECT_ON_THE_MAP"))
            if (withCurrentLocation)
                addressList.add(0, Address(true, "CURRENT"))
            addressList.add(0, ChooseDestinationButton())

            withContext(UI) { fetchAddressListUi(this@MainPresenter, addressList) }
        }
    }

    fun reverseRequest(location: LatLng, address: Address) {
        presenterScope.launch(IO) { reverseRequestTask(address, this@MainPresenter, location) }
    }

    /**
     * The flow is cold: the profile and the request are fetched only when a collector starts. Each
     * item keeps its result type in refinement, and the list is sorted with
     * reverseAddressComparator before it is emitted.
     */
    internal suspend fun reverseAddressRequest(location: LatLng): Flow<List<Address>> =
        flow {
            val profile = profileRepository.getProfileAsync()

            val result = geoRepository.reverseRequest(profile, location, "3")
            when (result) {
                is RequestGeoResult.Success -> {
                    val addressList: MutableList<Address> = mutableListOf()

                    (result.data as ReverseResponse).results.forEach { item: ReverseItem ->
                        reverseAddressToAddressMapper.responseToCached(item.address).also {
                            it.useType = "REVERSE"
                            it.refinement = item.type
                            it.hash = BusinessUtils.addressHashString(it)
                            addressList.add(it)
                        }
                    }

                    emit(
                        addressList.sortedWith(reverseAddressComparator())
                    )
                }

                is RequestGeoResult.Error -> {
                    // A failed request is reported and turned into an empty list, so collectors
                    // receive an empty result instead of an exception.
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    emit(listOf())
                }
            }
        }

    /**
     * Emits exactly once. History items without an address are dropped by mapNotNull; a Warning
     * gives an empty list without a report, and an Error is reported and also gives an empty list.
     */
    private suspend fun historyAddressListRequest(): Flow<List<Address>> = flow {
        val profile = profileRepository.getProfileAsync()

        val result =
            tenantRepository.historyAddressRequest(profile)

        when (result) {
            is RequestResult.Success -> {
                val addressList = mutableListOf<Address>()

                (result.data as ClientHistoryAddressesResponse).result.mapNotNull { it.address }
                    .forEach { addressItem ->
                        reverseAddressToAddressMapper
                            .responseToCached(addressItem)
                            .also {
                                it.type = it.type
                                it.useType = "HISTORY"
                                it.hash = BusinessUtils.addressHashString(it)
                                addressList.add(it)
                            }
                    }

                emit(addressList)
            }

            is RequestResult.Warning -> {
                emit(listOf())
            }

            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
                emit(listOf())
            }
        }
    }

    /**
     * Emits exactly once. For saved addresses the saved item's id goes into orderId, and the
     * position sorts home as 0, work as 1 and every other type as 2.
     */
    private suspend fun clientAddressListRequest(): Flow<List<Address>> = flow {
        val profile = profileRepository.getProfileAsync()

        when (val result = tenantRepository.favoriteAddressRequest(profile)) {
            is RequestResult.Success -> {
                val addressList = mutableListOf<Address>()

                (result.data as ClientOwnAddressResponse).result.forEach { item ->
                    reverseAddressToAddressMapper
                        .responseToCached(item.address)
                        .also {
                            it.type = item.type
                            it.useType = "SAVED"
                            it.orderId = item.id

                            when (it.type) {
                                "home" -> it.position = 0
                                "work" -> it.position = 1
                                else -> it.position = 2
                            }

                            it.hash = BusinessUtils.addressHashString(it)
                            addressList.add(it)
                        }
                }

                emit(addressList)
            }

            is RequestResult.Warning -> {
                emit(listOf())
            }

            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
                emit(listOf())
            }
        }
    }

    /**
     * Throws when profile or tariff is null. Addresses are sent as a copy, and the price and
     * quantity are passed through unchanged; the same three arguments are reused by the retry
     * listener.
     */
    fun createOrder(price: String?, quantity: String?, requirePayment: Boolean) {
        val profile = this.profile!!
        val tariff = this.tariff!!

        orderRepository.createOrderRequest(context, order, null, profile,
            tariff, addressList.toMutableList(), null, requirePayment,
            order.passenger, null, null, null, null, quantity, null, price,
            object : RequestCallbackListener {
                override fun onError(throwable: Throwable) {
                    when (throwable) {
                        is IOException -> {
                            Timber.w("Prepare repeating feature..")
                            viewState.showNetworkErrorDialog(createOrderRetryListener(this@MainPresenter, price, quantity, requirePayment))
                        }
                        is ResponseError -> {
                            val errorText =
                                when {
                                    // For this error the message shows the earliest allowed time,
                                    // which is now plus minPreOrderTime minutes, formatted HH:mm.
                                    // At 14:50 with 20 minutes it shows 15:10. Without a stored
                                    // tariff the generic description is used.
                                    throwable.info == "BAD_MIN_PRE_ORDER_TIME_TARIFF" -> {
                                        val tariff = tenantRepository.getTariff(order.tariffId)
                                        when {
                                            tariff != null -> {
                                                val cal = Calendar.getInstance()
                                                cal.add(Calendar.MINUTE, tariff.minPreOrderTime.toInt())
                                                context.getString(
                                                    R.string.error_bad_min_time_tariff_specific,
                                                    SimpleDateFormat(
                                                        "HH:mm", Locale.getDefault()
                                                    ).format(
                                                        cal.time
                                                    )
                                                )
                                            }
                                            else -> context.getString(ErrorUtils.getErrorDescription(throwable))
                                        }
                                    }
                                    else -> context.getString(ErrorUtils.getErrorDescription(throwable))
                                }

                            viewState.showScreenState(ScreenState.Warning(errorText))
                        }
                        else -> {
                            val errorText = context.getString(R.string.error_internal)
                            viewState.showScreenState(ScreenState.Warning(errorText))
                        }
                    }
                }

                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                // The server id and the offered price are stored first. When waitingForPrepayment
                // is 1 the view starts checking order info, and tracking is not started here.
                override fun onSuccess(result: CreateOrderResult) {
                    order.orderId = "${result.orderId}"
                    order.summaryCost = price
                    updateOrder(order)

                    when (result.waitingForPrepayment) {
                        1 -> viewState.initCheckingOrderInfo(true, false)
                        else -> {
                            order.status = result.type
                            order.orderNumber = result.orderNumber ?: ""
                            // A non-null price marks a price-offering order; startTracking and
                            // requestOrderInfo derive the same type from summaryCost.
                            order.orderType = if (price != null) "TAXI_OFFERED" else "TAXI"
                            updateOrder(order)

                            // reset car models list
                            resetAllCheckedCarModelList()

                            // start tracking
                            startTracking()

                            // When the profile has become null, the analytics event is skipped but
                            // tracking has already started.
                            val profile = this@MainPresenter.profile ?: return

                            run {
                                // order_number and order_type are added only when non-empty, and
                                // the remaining keys are always sent.
                                val eventMap = mutableMapOf<String, String>().apply {
                                    put("order_id", order.orderId)
                                    if (order.orderNumber.isNotEmpty())
                                        put("order_number", order.orderNumber)
                                    if (order.orderType.isNullOrEmpty().not())
                                        put("order_type", order.orderType ?: "")
                                    put("city_id", profile.cityId)
                                    put("client_id", profile.clientId)
                                    put("client_phone", profile.phone)
                                    put("currency", profile.balanceCurrency)
                                }

                                AnalyticsHelper.pushEvent(context, "create_order", eventMap)
                            }
                        }
                    }
                }

                override fun onPostExecute() {}
            })
    }

    /**
     * Throws when profile is null; orderType falls back to "TAXI" when it is unset.
     */
    fun requestOrderInfo() {
        val profile = profile!!

        orderRepository.requestOrderInfo(
            profile, false, false, order.orderId,
            order.orderType ?: "TAXI",
            object : RequestCallbackListener {
                override fun onSuccess(result: OrderInfo) {
                    when (result.statusGroup) {
                        "rejected" -> {
                            viewState.initCheckingOrderInfo(false, false)
                            // A fresh UUID, so the next creation is a new order, not this one again.
                            order.uuid = UUID.randomUUID().toString()
                            orderRepository.setOrderUUID(order.id, order.uuid!!)
                            viewState.showOrderCreationWarning()
                        }
                        else -> {
                            // Only a waitingPrepayment of 0 copies the server data into order and
                            // tells the view the check passed; any other value leaves the order
                            // unchanged.
                            when (result.waitingPrepayment) {
                                0 -> {
                                    order.status = result.statusGroup
                                    order.orderId = "${result.orderId}"
                                    order.orderNumber = result.orderNumber ?: ""
                                    order.orderType = if (order.summaryCost != null) "TAXI_OFFERED" else "TAXI"

                                    viewState.initCheckingOrderInfo(false, true)
                                }
                            }
                        }
                    }
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                }

                override fun onPostExecute() {}
                override fun onPreExecute(disposable: Disposable) {}
            })
    }

    /**
     * Shows success first, then tracking; a non-null summaryCost selects TAXI_OFFERED and is
     * passed on as the offered price.
     */
    fun startTracking() {
        viewState.showScreenState(ScreenState.Success())

        viewState.startTracking(
            orderId = order.orderId,
            orderNumber = order.orderNumber,
            orderType = if (order.summaryCost != null) "TAXI_OFFERED" else "TAXI",
            orderStatus = order.status,
            offeredPrice = order.summaryCost
        )
    }

    /**
     * A null pair is stored but not sent to the view, so the marker shown last stays on screen.
     */
    fun updateMarker(pair: Pair<Boolean, Pair<Boolean, String>>?) {
        marker = pair

        marker?.also { viewState.showMarker(it) }
    }

    /**
     * Updates memory, storage and view in that order.
     */
    fun updateProfile(profile: Profile) {
        this.profile = profile
        profileRepository.updateProfile(profile)
        viewState.showProfile(profile)
    }

    fun updateOrder(order: Order) {
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }

    /**
     * Returns the launched Job. The task takes its arguments in the order order, tariffType,
     * tariffId, tariffName, which differs from this method's signature.
     */
    internal fun updateOrderTariffData(order: Order, tariffId: String, tariffName: String, tariffType: String) =
        presenterScope.launch(IO) { updateOrderTariffDataTask(order, tariffType, tariffId, tariffName, this@MainPresenter) }

    /**
     * Removes duplicates by hash, keeping the first occurrence, because HashSet.add returns false
     * for a repeat; hashes a, b, a give the addresses for a and b. Only the first null hash is
     * kept. The field is reassigned on the IO thread, then saved under the local order id before
     * the UI callback.
     */
    fun updateAddresses(addressList: List<Address>, isShouldCostRequest: Boolean) {
        presenterScope.launch(IO) {
            addressList.run {
                val identifiers = HashSet<String?>()

                this@MainPresenter.addressList = filter {

                    // Using add() method to push object to the hash set
                    identifiers.add(it.hash)
                }
            }

            val orderId = order.id
            orderRepository.updateAddressList(this@MainPresenter.addressList, orderId)
            withContext(UI) { updateAddressesUi(this@MainPresenter, isShouldCostRequest) }
        }
    }

    /**
     * Updates memory, storage and view for the comment.
     */
    fun updateOrderComment(comment: String) {
        order.apply { this.comment = comment }
        orderRepository.setOrderComment(order.id, comment)
        viewState.showOrder(order)
    }

    /**
     * The passenger is linked to the server orderId. A null passenger clears it on the order, and
     * nothing is deleted from storage.
     */
    fun updateOrderPassenger(passenger: Passenger?) {
        order.passenger = passenger
        order.passenger?.orderId = order.orderId

        passenger?.let { orderRepository.insertPassenger(it) }

        viewState.showOrder(order)
    }

    /**
     * Empty until isCityChanged has stored a city.
     */
    fun getLocalTariffList(): List<Tariff> {
        return currentCity?.let {
            tenantRepository.getCityTariffList(it.cityId)
        } ?: run {
            emptyList()
        }
    }

    fun getClientHistoryAddress(profile: Profile) {
        tenantRepository.getClientHistoryAddress(profile)
    }

    /**
     * Clears the selection, the in-memory list and the stored tariffs.
     */
    fun clearTariffList() {
        tariff = null
        tariffList = emptyList()
        tenantRepository.deleteTariffList()
    }

    /**
     * Needs both a tariff and a profile. The request is filtered by the car models checked for the
     * current tariff and by the profile's payment type.
     */
    fun getCarsRequest(latLng: LatLng) {
        val tariff = tariff ?: return
        val profile = profile ?: return

        presenterScope.launch(IO) {
            val carModelCheckedList = tenantRepository.getCheckedCarModelList(tariff.tariffId).run {
                this.toMutableList()
            }

            when (val result =
                tenantRepository.carsRequest(
                    profile, latLng,
                    carModelCheckedList, tariff, profile.paymentType
                )) {
                is RequestResult.Success -> {
                    val carList = carItemToCarMapper.responseToCachedList(
                        (result.data as GetCarsResponse).result?.cars ?: emptyList()
                    )

                    withContext(UI) { getCarsRequestUi(this@MainPresenter, carList) }

                    // Up to ten free cars are passed on for distance estimation, and only while
                    // the route has at most one address, with a delay value of 600.
                    carList.filter { it.isFree }.take(10).also {
                        if (addressList.size <= 1 && it.isNotEmpty())
                            requestCarDistance(it, 600L)
                    }
                }
                is RequestResult.Warning -> {

                }
                is RequestResult.Error -> {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                }
            }
        }
    }

    /**
     * A boat tariff's docks and boats around a point, drawn on the map as the cars are.
     */
    fun getMapObjectsRequest(latLng: LatLng) {
        // Returns silently without a tariff or profile. The result is cast to GetMapObjects and
        // shown through showCarList, so the map objects take the place of the car list; only
        // onSuccess is handled.
        val tariff = tariff ?: return
        val profile = profile ?: return
        tenantRepository.mapObjectsRequest(profile, latLng, tariff, object : RequestCallbackListener {
            override fun onSuccess(result: Any) =
                viewState.showCarList(MapObjectsMapper().responseToCached(result as GetMapObjects).toMutableList())
        })
    }

    /**
     * Returns without a profile or when the pickup is missing or empty. Any earlier distance job
     * is cancelled, so only the newest car list is measured; the new job runs in presenterScope
     * rather than in the caller's coroutine.
     */
    private suspend fun requestCarDistance(carList: List<Car>, delayLong: Long) {
        val profile = profile ?: return

        if (addressList.isEmpty() || addressList[0].isAddressEmpty())
            return

        distanceMatrix?.cancel()

        withContext(UI) { viewState.showMarker(Pair(true, Pair(true, "-1"))) }

        distanceMatrix = presenterScope.launch(IO) {
            requestCarDistanceTask(delayLong, this@MainPresenter, profile, carList)
        }
    }

    fun getTariffListRequest() {
        // The old tariff id is read before the selection is cleared, so the option counts chosen
        // for it can be carried over to the new list.
        val tariffId = tariff?.tariffId

        tariff = null
        tariffGroup = null

        val profile = profile ?: return

        // With cityId "0" the request is skipped, but tariff and tariffGroup have already been
        // cleared above.
        if (profile.cityId == "0") {
            Timber.e("Profile city is empty, maybe preparing for the creation of a temp order?")
            return
        }

        viewState.showScreenState(ScreenState.Loading)

        // Four fake tariffs are shown as loading placeholders while the request runs.
        val tariffList = ArrayList<Tariff>(4)
        for (i in 0..3) {
            tariffList.add(Tariff.createFakeInstance())
        }

        viewState.showTariffList(tariffList)

        // Cancelling the previous job keeps an older response from overwriting a newer one.
        tariffListJob?.cancel()
        tariffListJob = presenterScope.launch(IO) {
            when (val result =
                tenantRepository.tariffListRequest(profile)) {
                is RequestResult.Success -> {
                    // Stores the time of this refresh in milliseconds since the epoch under the
                    // key "save_tariff".
                    preferencesHelper.saveText(
                        "save_tariff",
                        Date().time.toString()
                    )

                    val selectedOptions = tariffId?.let {
                        tenantRepository.getSelectedTariffOptionList(it)
                    } ?: emptyList()

                    // reset tariff list in the db
                    tenantRepository.deleteTariffListAsync()
                    tenantRepository.deleteTariffOptionsAsync()
                    tenantRepository.deleteBonusDataListAsync()

                    val tariffListResult =
                        (result.data as TariffListResponse).result
                    val tariffList =
                        tariffResponseToTariffMapper.responseToCachedList(tariffListResult)

                    // update received options counts
                    if (selectedOptions.isNotEmpty()) {
                        tariffList.forEach {
                            it.optionList.forEach { item ->
                                selectedOptions.indexOf(item).let { ix ->
                                    if (ix != -1)
                                        item.count = selectedOptions[ix].count
                                }
                                item.optionList.forEach { child ->
                                    selectedOptions.indexOf(child).let { ix ->
                                        if (ix != -1)
                                            child.count = selectedOptions[ix].count
                                    }
                                }
                            }
                        }
                    }

                    tenantRepository.insertTariffList(tariffList)
                    tariffResList = tariffList

                    withContext(UI) { tariffListSuccessUi(this@MainPresenter) }
                }

                is RequestResult.Warning -> {
                    withContext(UI) { tariffListWarningUi(this@MainPresenter, result) }
                }

                is RequestResult.Error -> {
                    withContext(UI) { tariffListErrorUi(result, this@MainPresenter) }
                }
            }
        }
    }

    fun getTariffGroupListRequest() {
        // The current group is captured before the request so the same group can stay selected
        // afterwards.
        val tariffGroup = this.tariffGroup

        tenantRepository.getTariffGroupList(fetchProfile(),
            object : RequestCallbackListener {
                override fun onSuccess(list: List<Any>) {
                    // accept the response only if every item is a tariff group result
                    @Suppress("UNCHECKED_CAST")
                    val responseList: List<TariffGroupListResult> =
                        if (list.all { it is TariffGroupListResult }) list as List<TariffGroupListResult>
                        else emptyList()
                    // Stored groups are replaced on every success; an empty response also passes
                    // the all check and clears them.
                    tenantRepository.deleteTariffGroupList()

                    val tariffGroupList = tariffGroupResponseToTariffGroupMapper
                        .responseToCachedList(
                            responseList
                        )

                    val groupList = mutableListOf<TariffGroup>()
                    val groupFlagList = mutableListOf<Pair<Boolean, TariffGroup>>()

                    // filter out groups without tariffs
                    tariffGroupList.forEach {
                        // A group is kept only when at least one stored tariff belongs to it, so
                        // this relies on the tariff list being saved first.
                        if (tenantRepository.getTariffListOfGroup(it.groupId).isNotEmpty())
                            groupList.add(it)
                    }

                    // The previous group id wins when any group remains, otherwise the first group
                    // is chosen, and with no groups the id is null. For groups G1 with tariffs and
                    // G2 without, and nothing selected before, the result is G1.
                    val groupId =
                        when {
                            tariffGroup != null && groupList.isNotEmpty() -> {
                                tariffGroup.groupId
                            }
                            groupList.isNotEmpty() -> {
                                groupList[0].groupId
                            }
                            else -> {
                                null
                            }
                        }

                    if (groupList.isNotEmpty()) {
                        groupList.forEach {
                            tenantRepository.insertTariffGroup(it)

                            // When the earlier id is absent from groupList, no pair is flagged and
                            // tariffGroup keeps its previous value.
                            val active = it.groupId == groupId
                            if (active)
                                this@MainPresenter.tariffGroup = it

                            groupFlagList.add(Pair(active, it))
                        }

                        // The field is replaced only when there are groups; an empty result leaves
                        // the old pairs in memory while the view receives an empty list.
                        this@MainPresenter.tariffGroupList = groupFlagList
                    }

                    viewState.showTariffGroupList(groupFlagList)
                    // A null groupId loads the full stored tariff list instead of one group's
                    // tariffs.
                    refreshTariffList(groupId)
                    viewState.showScreenState(ScreenState.Success())
                }

                // Only IOException leads to a retry dialog; other errors are ignored.
                override fun onError(throwable: Throwable) {
                    when (throwable) {
                        is IOException -> viewState.showNetworkErrorDialog(tariffGroupRetryListener(this@MainPresenter))
                    }
                }

                override fun onPostExecute() {}
                override fun onPreExecute(disposable: Disposable) {}
            })
    }

    /**
     * Reads tariffs from storage for the given group, or all tariffs when groupId is null, and
     * hands them to handleTariffList.
     */
    fun refreshTariffList(groupId: String?) {
        handleTariffList(groupId?.let { tenantRepository.getTariffListOfGroup(it) } ?: tenantRepository.getTariffListFull(), groupId)
    }

    fun orderPriceRequest() {
        val profile = profile ?: return
        // There is no price before a tariff is known (the tariff list may still be loading).
        tariff ?: return

        // Cancelling the previous job lets only the latest route or option change update the
        // prices.
        orderPriceJob?.cancel()
        orderPriceJob = presenterScope.launch(IO) {
            when (val result =
                orderRepository.orderPriceRequest(context, order, null, profile, addressList, order.passenger)
            ) {
                is RequestResult.Success -> {
                    val orderCalculation =
                        (result.data as PrepareOrderResponse).result?.costResult

                    orderCalculation?.let {
                        val newTariffList = emptyList<Tariff>()
                        val oldTariffList = tariffList

                        val temp = tariff
                        // find returns null when the current tariff is absent, so indexOf gives -1
                        // and no tariff is flagged. For a list A, B, C with B current, ix is 1.
                        val ix = oldTariffList.indexOf(oldTariffList.find { it.tariffId == temp?.tariffId })
                        // Only the selected entry keeps the calculated prices; every other entry's
                        // prices are set to null.
                        oldTariffList.forEachIndexed { i, tariff ->
                            tariff.isSelected = (i == ix)
                            when {
                                tariff.isSelected -> {
                                    tariff.predvPrice = it.summaryCost
                                    tariff.summaryCostNoDiscount = it.summaryCostNoDiscount
                                }
                                else -> {
                                    tariff.predvPrice = null
                                    tariff.summaryCostNoDiscount = null
                                }
                            }
                        }

                        // newTariffList is always empty here; the updated prices live in the
                        // tariffList objects themselves.
                        withContext(UI) { orderPriceUi(this@MainPresenter, newTariffList, it) }
                    }
                }

                is RequestResult.Warning -> {
                }

                is RequestResult.Error -> {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                }
            }
        }
    }

    /**
     * True when no tariff is selected or when no car model is checked for it.
     */
    fun isCarFilerSizeEmpty(): Boolean {
        return (tariff?.tariffId ?: return true).run {
            tenantRepository.getCheckedCarModelList(this).isEmpty()
        }
    }

    fun resetCheckedCarModelList() {
        // Throws when no tariff is selected.
        tenantRepository.resetCheckedCarModelList(tariff!!.tariffId)
    }

    fun resetAllCheckedCarModelList() {
        tenantRepository.resetAllCheckedCarModelList()
    }

    /**
     * Joins brand and model per checked car, separated by ", "; two cars give "brand1 model1,
     * brand2 model2", and the result is empty without a tariff.
     */
    fun getCheckedCarModelNames(): String {
        val sb = StringBuilder()

        tariff?.let {
            val carModelList = tenantRepository.getCheckedCarModelList(it.tariffId).toMutableList()
            carModelList.forEachIndexed { i, item ->
                sb.append(item.brand)
                sb.append(" ")
                sb.append(item.model)

                if (i < carModelList.size - 1)
                    sb.append(", ")
            }
        }

        return sb.toString()
    }

    fun cancelCostingOrderRequest() {
        orderRepository.cancelCostingOrderRequest()
    }

    fun costingRequest() {
        // Clears the drawn route before a new costing starts.
        viewState.showRouteLine(listOf())

        val tariffs = getLocalTariffList()

        val tariffList = mutableListOf<Tariff>()
        // Only taxi and price-offering tariffs of the current city are costed; when none exist, no
        // request is sent.
        tariffs.forEach {
            when {
                it.tariffType == Tariff.TARIFF_TYPE_TAXI || it.tariffType == Tariff.TARIFF_TYPE_PRICE_OFFERING -> {
                    tariffList.add(it)
                }
            }
        }

        if (tariffList.isNotEmpty()) {
            orderRepository.costingOrderRequest(fetchProfile(), order, addressList, tariffList,
                object : RequestCallbackListener {
                    override fun onSuccess(result: CostingOrderResult) {
                        result.general?.also {
                            viewState.showOrderSummaryData(it.summaryTime, it.summaryDistance)
                            viewState.updateAddressBlock(addressList)
                        }

                        // Prices go into the tariffResList objects, matched by comparing the
                        // response id as a string, rounded with RoundUtils and saved back to
                        // storage.
                        tariffResList.forEach { twc ->
                            result.tariffList.forEach { response ->
                                if (response.tariffId.toString() == twc.tariffId) {
                                    twc.predvPrice = RoundUtils.roundPrice(response.summaryCost)
                                    twc.summaryCostNoDiscount = RoundUtils.roundPrice(response.summaryCostNoDiscount)
                                    twc.isFix = response.isFix ?: false

                                    // The selected tariff may be a different object from the list
                                    // entry, so the same prices are copied onto it whenever the
                                    // ids match.
                                    tariff?.tariffId?.also {
                                        if (twc.tariffId == it) {
                                            tariff?.predvPrice = RoundUtils.roundPrice(response.summaryCost)
                                            tariff?.summaryCostNoDiscount =
                                                RoundUtils.roundPrice(response.summaryCostNoDiscount)
                                            tariff?.isFix = response.isFix ?: false
                                        }
                                    }

                                    tenantRepository.updateTariff(twc)
                                }
                            }
                        }

                        // The list is rebuilt only after a tariff list job has finished; with no
                        // job yet, or one still running, it is left alone.
                        if (tariffListJob?.isActive == false)
                            refreshTariffList(tariffGroup?.groupId)
                    }

                    // Costing errors and the start of the request leave the view unchanged.
                    override fun onError(throwable: Throwable) {

                    }

                    override fun onPreExecute(disposable: Disposable) {

                    }

                    override fun onPostExecute() {}
                })
        }
    }

    /**
     * Rebuilds tariffList from the source, then shows it and may select a tariff automatically.
     */
    private fun handleTariffList(tariffListSource: List<Tariff>, groupId: String?) {
        tariffList = mutableListOf<Tariff>().apply {
            tariffListSource.forEachIndexed { i, item ->
                // check current tariff
                item.isSelected = when (tariff) {
                    null -> {
                        i == 0
                    }
                    else -> {
                        item == tariff
                    }
                }

                when {
                    // An empty clientTypes list admits every client; otherwise the profile's
                    // clientType must be listed, and "base" is used when there is no profile.
                    item.clientTypes.isEmpty() || item.clientTypes.contains(profile?.clientType ?: "base") -> {
                        add(item)
                    }
                }
            }
        }

        viewState.showTariffList(tariffList)

        // Check if there is tariff list to select
        when {
            tariffList.isNotEmpty() -> {
                // Auto select first tariff if current group has no current tariff
                when {
                    // Since && binds tighter than ||, the first entry is selected when there is no
                    // tariff, or when a groupId is given and the tariff belongs to another group.
                    // A null groupId keeps the current tariff.
                    tariff == null || groupId != null && tariff!!.tariffGroupId != groupId -> {
                        tariffList[0].also { t ->
                            t.isSelected = true
                            onTariffSelected(t)
                        }
                    }
                }
            }
            else -> {
                Timber.e("Tariff list is empty")
            }
        }
    }

    /**
     * Asks orderRepository about the current tariff's options, passing null when no tariff is
     * selected; any returned item makes this true.
     */
    fun checkRequiredOptions() =
        orderRepository.checkRequiredOptions(getOptions()).isNotEmpty()

    /**
     * The options stay stored; only their selected count is reset to zero and saved.
     */
    fun deleteOptions(listOption: List<TariffOption>) {
        listOption.forEach {
            it.count = 0
            tenantRepository.setTariffOptionSelectedCount(it)
        }
    }
}
