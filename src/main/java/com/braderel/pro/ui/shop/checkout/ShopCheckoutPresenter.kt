/*
 * Runs the shop checkout screen as a Moxy presenter that reads the cached temporary order, cart,
 * tariff, profile and provider data from the repositories and pushes the results to
 * ShopCheckoutView. init must run first because it sets the lateinit fields that nearly every
 * other method reads. A chosen address flows from handleSelectedAddress into updateAddress, which
 * picks the provider address, stores the address and delivery type, reports whether the address is
 * supported and trims the cart to stock. updateAddress then calls onIntervalSelected, which
 * requests a new price through getOrderPrice. createOrder, requestOrderInfo and the card and
 * payment methods then carry the order through prepayment, card binding and on to tracking.
 */
package com.braderel.pro.ui.shop.checkout

import android.content.Context
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.other.TimeIntervalForShow
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tenant.UpdateExternalData
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.order.CostResult
import com.braderel.pro.data.network.response.order.CreateOrderResult
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.polygon.PolygonUtils

import io.reactivex.disposables.Disposable

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

/**
 * The order, the chosen provider address and the profile payment live both in these fields and in
 * the repositories. Most setters write to both, keyed by the local order id.
 */
class ShopCheckoutPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val timeIntervalToOrderTimeIntervalMapper: TimeIntervalToOrderTimeIntervalMapper
) : MvpPresenter<ShopCheckoutView>() {
    /**
     * Built once from the tenant's city list, or from an empty list when that is null.
     * checkIfAddressIsInCity is its only reader.
     */
    private val detectCity = DetectCity(tenantRepository.getTenantCityList().orEmpty())

    /**
     * Replaced from profileRepository after a balance refresh and in refreshPaymentList, so
     * callers should read it again instead of keeping a copy.
     */
    lateinit var profile: Profile
    /**
     * The cached temporary order. refreshAddressView and refreshBonusCount reload it; other
     * methods change it in place and persist each change by order.id.
     */
    lateinit var order: Order
    lateinit var tariff: Tariff
    /**
     * Compared against "delivery" throughout. Any other value is handled as pickup: only one
     * address is sent, and the city and minimum-sum checks are skipped.
     */
    lateinit var deliveryType: String
    lateinit var currentAddress: Address
    /**
     * Taken from the first cart item in init; every provider-address lookup in this class is
     * scoped to it.
     */
    lateinit var providerId: String

    var currency: String? = null
    var deliveryCost = 0.0
    var operationId: String? = null
    /**
     * Set only when createOrder's response carries a non-empty payment link.
     */
    var paymentLink: String? = null
    var paymentBonuses = 0.0
    /**
     * When true, a successful card-list refresh resets it and asks the view to create the order.
     * That chains order creation to a completed card binding.
     */
    var createOrderOnCardIsBind = false
    /**
     * Key for the cached cart list. It stays empty until init copies it from the order.
     */
    var tariffId: String = ""
    var payments: List<IHasId> = listOf()
    /**
     * Null means no other passenger was chosen, so showPassenger is called with true as its first
     * argument.
     */
    var passengerFriend: Passenger? = null
    var cartList = mutableListOf<CartItem>()
    /**
     * Two slots. Index 0 holds the provider address mapped to an Address and index 1 holds the
     * customer's address. Both are filled by prepareAddresses or checkProviderAddress, and
     * getOrderAddresses reads them.
     */
    var addressList = mutableListOf(Address(), Address())

    /**
     * Each !! here throws if the cached order, its last address, its tariff or its delivery type
     * is missing. An empty cart makes cartList[0] throw IndexOutOfBoundsException.
     */
    fun init() {
        order = orderRepository.getTempOrder()!!

        currentAddress = orderRepository.getLastAddress(order.id)!!

        tariffId = order.tariffId

        tariff = tenantRepository.getTariff(tariffId)!!
        // The tariff object is given its bonus data here, so showBonus later passes a tariff that
        // already carries it.
        tariff.bonusData = tenantRepository.getBonusData(tariffId)

        profile = profileRepository.getProfile()

        currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)

        deliveryCost = order.deliveryCost
        deliveryType = order.deliveryType!!

        // The provider of the first cart item is taken as the provider for the whole checkout.
        cartList = shopRepository.getCartList(tariffId).toMutableList()
        providerId = cartList[0].providerId!!

        payments = profileRepository.getPaymentList().sortedWith(InitSortedByComparator())

        viewState.initVars(profile, order, tariff)
        viewState.showDeliveryType(deliveryType)

        // Launched as a coroutine, so it finishes after init returns. It reads
        // order.providerAddressId with !!, so the order must already have a provider address.
        clientBalanceRequest()
        passengerFriend = orderRepository.getPassenger(order.id)
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * Reloads the order and its last address, then runs the full address handling for that
     * address. getNewAddressId supplies the provider address id, so handleSelectedAddress skips
     * its own polygon lookup.
     */
    fun refreshAddressView() {
        order = orderRepository.getTempOrder() ?: throw NullPointerException("Temporary order is null")
        deliveryType = order.deliveryType ?: throw NullPointerException("Temporary order delivery type is null")

        val lastAddress = orderRepository.getLastAddress(order.id)!!
        handleSelectedAddress(lastAddress, getNewAddressId(lastAddress, deliveryType))
        // Set after handleSelectedAddress, so during that call currentAddress still holds the
        // previous address, whose id updateAddress reuses. This line then replaces whatever value
        // updateAddress stored.
        currentAddress = lastAddress
    }

    /**
     * Returns the street of the order's selected provider address. It gives "Empty!" when no id is
     * selected and "Empty address" when that id has no cached address or no street.
     */
    fun getAddress(): String {
        val addressId = orderRepository.getSelectedProviderAddressId(order)
        return when {
            addressId == null -> "Empty!"
            else -> shopRepository.getProviderAddress(addressId)?.street ?: "Empty address"
        }
    }

    /**
     * Rebuilds addressList from the order's provider address and currentAddress, and shows a toast
     * and throws when the provider has no cached addresses. getOrderPrice calls it before every
     * price request.
     */
    fun prepareAddresses() {
        val providerAddresses = getProviderAddresses()

        if (providerAddresses.isEmpty()) {
            Toast.makeText(context, "Provider should have at least one address", Toast.LENGTH_LONG)
                .show()
            throw IndexOutOfBoundsException("Provider should have at least one address")
        } else {
            // Both !! throw if the order has no provider address id or that id has no cached
            // provider address.
            val providerAddressId = order.providerAddressId!!
            val selectedProviderAddress = shopRepository.getProviderAddress(providerAddressId)!!

            addressList[0] = providerAddressToAddressMapper.responseToCached(selectedProviderAddress)
            addressList[1] = currentAddress

            updateOrderProviderAddressId(selectedProviderAddress.addressId)
        }
    }

    /**
     * Keeps the field, the in-memory order, the stored order and the view in step with one
     * delivery type.
     */
    fun setOrderDeliveryType(deliveryType: String) {
        this.deliveryType = deliveryType
        order.deliveryType = deliveryType

        orderRepository.setOrderDeliveryType(order.id, deliveryType)
        viewState.showDeliveryType(deliveryType)
    }

    /**
     * Stores the address as the default in preferences, then branches on its type. A
     * ProviderAddress is a pickup point stored directly. A plain Address is either stored as the
     * delivery address or replaced by the nearest enabled provider address. After that the
     * delivery type is saved, the interval is cleared and the price is requested. With
     * shouldReturnToCartScreen, the cart is also cut down to the stock held at a ProviderAddress.
     */
    fun updateAddress(address: BaseAddress, deliveryType: String, shouldReturnToCartScreen: Boolean) {
        saveSelectedAddress(address)

        if (address is ProviderAddress) {
            updateOrderProviderAddressId(address.addressId)

            // The stored copy reuses the current address id and takes position 0, so it replaces
            // the order's first address rather than adding a new one.
            val addressConverted = providerAddressToAddressMapper.responseToCached(address)
            addressConverted.id = currentAddress.id
            addressConverted.orderId = order.id
            addressConverted.position = 0

            // The first address is only looked up and deleted when the order already has
            // addresses.
            if (orderRepository.getAddresses(order.id).orEmpty().isNotEmpty()) {
                orderRepository.getFirstAddress(order.id)?.let { orderRepository.deleteAddress(it) }
            }
            orderRepository.insertAddress(addressConverted)

            // currentAddress becomes a separate mapped copy. The id, orderId and position set on
            // addressConverted above are not applied to it.
            currentAddress = providerAddressToAddressMapper.responseToCached(address)

            viewState.showAddress(currentAddress)

            val addressIsEnabled = address.isAddressEnabled
            viewState.changeAddressIsSupportedStatus(addressIsEnabled)
            // The provider's own disabledAddressMessage, when present, replaces the default
            // polygon message in the popup.
            if (!addressIsEnabled) {
                var text =
                    context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                if (!address.disabledAddressMessage.isNullOrEmpty()) {
                    text = address.disabledAddressMessage!!
                }
                viewState.showPopup(text)
            }
        } else if (address is Address) {
            // Delivery to a typed address is allowed only if the order's current provider address
            // lists "delivery" among its delivery types.
            val isDeliveryEnabled = shopRepository.getProviderAddressAvailableDeliveryTypeList(getProvider().providerId, order.providerAddressId)
                .contains("delivery")
            if (isDeliveryEnabled) {
                address.orderId = order.id
                address.id = currentAddress.id

                if (orderRepository.getAddresses(order.id).orEmpty().isNotEmpty()) {
                    orderRepository.getFirstAddress(order.id)?.let {
                        orderRepository.deleteAddress(
                            it
                        )
                    }
                }
                orderRepository.insertAddress(address)

                currentAddress = address

                viewState.showAddress(address)
            } else {
                // Without delivery, the nearest enabled provider address stands in. It is inserted
                // at position 0 without the first address being deleted, and if none is found only
                // an error is logged.
                val nearestAddress = getNearestAddress(providerId, address, true)
                if (nearestAddress != null) {
                    updateOrderProviderAddressId(nearestAddress.addressId)

                    currentAddress = providerAddressToAddressMapper.responseToCached(nearestAddress)

                    // This local copy shadows the field. The field holds one mapped copy, and this
                    // second copy is the one given the order id and then inserted.
                    val currentAddress = providerAddressToAddressMapper.responseToCached(nearestAddress)
                    currentAddress.orderId = order.id
                    currentAddress.position = 0

                    orderRepository.insertAddress(currentAddress)

                    viewState.showAddress(providerAddressToAddressMapper.responseToCached(nearestAddress))
                } else {
                    Timber.e("Nearest address is null")
                }
            }

            // The supported status is the AND of four checks. For example, a pickup order at a
            // point outside every tenant city still passes the first check, because only
            // "delivery" needs a city match.
            val isCityExist = checkIfAddressIsInCity(address.location)
            val isSupportDeliveryIntoAddress = isCityExist || deliveryType != "delivery"
            // Polygons are only checked for delivery when the provider has any
            val isInsideProviderPolygon =
                if (deliveryType == "delivery" && checkIfProviderAddressesHasPolygons(providerId)) {
                    checkIfProviderAddressPolygonsContainsSelectedLocation(
                        order.providerAddressId!!,
                        currentAddress
                    )
                } else {
                    true
                }
            // Both reads use !!, so these checks need the order to carry a provider address id by
            // this point.
            val isProviderAddressAvailable = checkIfProviderAddressesEnabled(order.providerAddressId!!)
            val minSumAvailable = checkMinSumAvailable(getProvider(), address, deliveryType)
            viewState.changeAddressIsSupportedStatus(
                isSupportDeliveryIntoAddress
                        && isInsideProviderPolygon
                        && isProviderAddressAvailable
                        && minSumAvailable
            )
        }
        // Runs on every path. onIntervalSelected(null) clears the chosen interval and triggers
        // getOrderPrice, so each address change requests a new price.
        setOrderDeliveryType(deliveryType)
        onIntervalSelected(null)

        // Cuts each cart line down to the provider address's stock. Quantity 5 with remainder 2
        // becomes 2 and its prices are reloaded from the product type. Remainder 0 deletes the
        // line. A missing remainder leaves the line as it is.
        if (shouldReturnToCartScreen) {
            if (address is ProviderAddress) {
                for (item in cartList) {
                    val remainders = shopRepository.getProductRemainders(
                        item.productId,
                        address.addressId,
                        item.typeId
                    )

                    if (remainders != null && item.quantity > remainders.count) {
                        if (remainders.count == 0) {
                            shopRepository.deleteCartItem(item.id)
                        } else {
                            // Items with productId "cutlery" keep their current prices and only
                            // have their quantity reduced.
                            if (item.productId != "cutlery") {
                                shopRepository.getProductType(
                                    item.productId,
                                    item.typeId
                                )?.let { type ->
                                    item.price = shopRepository.getTypeCostRounded(type)
                                    item.priceWithDiscount =
                                        RoundUtils.formatPrice(type.costWithDiscount?.toDoubleOrNull(), true)
                                }
                            }
                            item.quantity = remainders.count
                            shopRepository.updateCartItem(item)
                        }
                    }
                }

                // The cart is reloaded after the edits. If cutlery is the only line left, it is
                // removed and the list is emptied.
                cartList = shopRepository.getCartList(tariffId).toMutableList()
                if (cartList.size == 1 && cartList[0].productId == "cutlery") {
                    shopRepository.deleteCartItem(cartList[0].id)
                    cartList.clear()
                }
            } else {
                // For a plain Address nothing is trimmed, yet the view is still told that the cart
                // content changed.
                Timber.e("Address is not provider address!")
            }
            viewState.onChangeCartContent()
        }
    }

    /**
     * True when the tenant city list has a city containing this point.
     */
    fun checkIfAddressIsInCity(latLng: LatLng) =
        detectCity.getCity(latLng.latitude, latLng.longitude) != null

    /**
     * True when any address of the provider has at least one polygon; the check covers the
     * provider as a whole, not one address.
     */
    fun checkIfProviderAddressesHasPolygons(providerId: String) =
        shopRepository.isProviderAddressesHasAnyPolygon(
            shopRepository.getProviderAddressList(
                providerId
            )
        )

    fun checkIfProviderAddressPolygonsContainsSelectedLocation(
        providerAddressId: String,
        selectedAddress: Address
    ) = shopRepository.checkIfProviderAddressPolygonsContainsSelectedLocation(
        providerAddressId,
        selectedAddress
    )

    /**
     * Stores the chosen address as the default: the profile's city, the coordinates, the label and
     * a filled flag. Provider ids are written only for a ProviderAddress; otherwise both are
     * written as empty text.
     */
    private fun saveSelectedAddress(selectedAddress: BaseAddress) {
        preferencesHelper.saveText("PREF_DEFAULT_CITY_ID", profile.cityId)
        preferencesHelper.saveText("PREF_DEFAULT_LAT", selectedAddress.lat.toString())
        preferencesHelper.saveText("PREF_DEFAULT_LON", selectedAddress.lon.toString())
        preferencesHelper.saveText("PREF_DEFAULT_ADDRESS_LABEL", selectedAddress.label)
        preferencesHelper.setPref("PREF_DEFAULT_ADDRESS_IS_FILLED", true)
        if (selectedAddress is ProviderAddress) {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", providerId)
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", selectedAddress.addressId)
        } else {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", "")
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", "")
        }
    }

    /**
     * Picks the provider address for a chosen address, shows a popup when it can't be served, and
     * hands off to updateAddress. That hand-off happens on every path except a provider without
     * polygons whose address lies outside all cities. isFirstScreenOpening stops all cart
     * trimming, both in updateAddress and in the pass at the end.
     */
    fun handleSelectedAddress(
        address: Address,
        providerAddressId: String?,
        isFirstScreenOpening: Boolean = false
    ) {
        // A null delivery type is taken as "delivery". selectedCityAddressSupported only records
        // whether that type is delivery.
        var selectedDeliveryType = order.deliveryType ?: "delivery"
        val selectedCityAddressSupported =
            selectedDeliveryType == "delivery"

        // When the caller gives no id, the repository looks for a provider address whose polygon
        // holds the location, working from addresses with their polygons attached.
        var addressId: String? = providerAddressId
        if (addressId == null) {
            val providerAddresses = getProviderAddresses(providerId)
            addressId = shopRepository.getProviderAddressIdPolygonForSelectedLocation(
                providerAddresses,
                address,
                selectedDeliveryType
            )
        }

        var popupText =
            context.getString(R.string.address_is_not_in_provider_delivery_polygon)

        // Case for a provider without polygons: a match counts only when the point lies in a
        // tenant city. An enabled match is then swapped for the nearest enabled provider address,
        // while a disabled one only produces a popup.
        if (addressId != null && !checkIfProviderAddressesHasPolygons(providerId)) {
            if (checkIfAddressIsInCity(address.location)) {
                if (checkIfProviderAddressesEnabled(addressId)) {
                    val nearestAddress = getNearestAddress(providerId, address, true)
                    if (nearestAddress != null) {
                        updateOrderProviderAddressId(nearestAddress.addressId)
                    }
                } else {
                    val providerAddress = shopRepository.getProviderAddress(addressId)
                    if (providerAddress != null && !providerAddress.disabledAddressMessage.isNullOrEmpty()) {
                        popupText = providerAddress.disabledAddressMessage!!
                    }
                    viewState.showPopup(popupText)
                }

                // shouldReturnToCartScreen is true when stock at the newly resolved provider
                // address falls short of some cart quantity and this is not the first opening. For
                // example, 3 in the cart against 1 in stock gives true.
                updateAddress(
                    address,
                    this.deliveryType,
                    !checkRemaindersAvailable(getNewAddressId(address, this.deliveryType))
                            && !isFirstScreenOpening
                )
            } else {
                popupText = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                viewState.showPopup(popupText)
            }
        } else {
            // Case for an enabled provider address when polygons exist or no id matched. Being
            // outside its polygons blocks only delivery orders. Otherwise the order takes the
            // address only if the cart meets the minimum sum, and if not a popup shows the
            // required price.
            if (addressId != null
                && checkIfProviderAddressesEnabled(addressId)
            ) {
                if (checkIfProviderAddressesHasPolygons(providerId)
                    && !checkIfProviderAddressPolygonsContainsSelectedLocation(
                        addressId,
                        address
                    )
                    && selectedCityAddressSupported
                ) {
                    popupText = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                    viewState.showPopup(popupText)
                } else {
                    val provider = getProvider()
                    if (checkMinSumAvailable(provider, address, this.deliveryType)) {
                        updateOrderProviderAddressId(addressId)
                    } else {
                        popupText = getSelectedAddressPolygonPriceText(provider, address)
                        viewState.showPopup(popupText)
                    }
                }

                updateAddress(
                    address,
                    this.deliveryType,
                    !checkRemaindersAvailable(getNewAddressId(address, this.deliveryType))
                            && !isFirstScreenOpening
                )
            } else if (addressId != null
                && !checkIfProviderAddressesEnabled(addressId)
            ) {
                val providerAddress = shopRepository.getProviderAddress(addressId)
                if (providerAddress != null && !providerAddress.disabledAddressMessage.isNullOrEmpty()) {
                    popupText = providerAddress.disabledAddressMessage!!
                }
                viewState.showPopup(popupText)
                updateAddress(
                    address,
                    selectedDeliveryType,
                    !checkRemaindersAvailable(getNewAddressId(address, this.deliveryType))
                            && !isFirstScreenOpening
                )
            } else {
                popupText = context.getString(R.string.address_is_not_in_provider_delivery_polygon)
                viewState.showPopup(popupText)
                updateAddress(
                    address,
                    selectedDeliveryType,
                    !checkRemaindersAvailable(getNewAddressId(address, this.deliveryType))
                            && !isFirstScreenOpening
                )
            }
        }

        // A second trimming pass against the local addressId, which can differ from the id
        // updateAddress resolved. It may therefore act on a cart that pass already changed, and it
        // follows the same rules.
        if (addressId != null
            && !checkRemaindersAvailable(addressId)
            && !isFirstScreenOpening
        ) {
            for (item in cartList) {
                val remainder =
                    shopRepository.getProductRemainders(item.productId, addressId, item.typeId)

                if (remainder != null && item.quantity > remainder.count) {
                    if (remainder.count == 0) {
                        shopRepository.deleteCartItem(item.id)
                    } else {
                        if (item.productId != "cutlery") {
                            val dbProduct = shopRepository.getProductType(
                                item.productId,
                                item.typeId
                            )

                            if (dbProduct != null) {
                                item.price = shopRepository.getTypeCostRounded(dbProduct)
                                item.priceWithDiscount =
                                    RoundUtils.formatPrice(dbProduct.costWithDiscount?.toDoubleOrNull(), true)
                            }
                        }
                        item.quantity = remainder.count
                        shopRepository.updateCartItem(item)
                    }
                }
            }

            cartList = shopRepository.getCartList(tariffId).toMutableList()
            if (cartList.size == 1 && cartList[0].productId == "cutlery") {
                shopRepository.deleteCartItem(cartList[0].id)
                cartList.clear()
            }

            viewState.onChangeCartContent()
        }
    }

    /**
     * The minimum comes from the polygon holding the address, then from the provider's
     * minOrderSum, then 0.0 when neither parses. With a polygon minimum of 500 and a cart total of
     * 450, a delivery order fails, while pickup passes whatever the total.
     */
    fun checkMinSumAvailable(provider: Provider, address: Point, deliveryType: String): Boolean {
        val minOrderSum = getSelectedAddressPolygon(provider, address)?.minDeliveryPrice?.toDoubleOrNull()
            ?: provider.minOrderSum.toDoubleOrNull()?:0.0
        val costEnough = minOrderSum <= getSummaryCost().toDouble()
        return deliveryType != "delivery" || costEnough
    }

    private fun getSelectedAddressPolygon(provider: Provider, address: Point) =
        shopRepository.getProviderAddressPolygon(provider.providerId, address)

    private fun getSelectedAddressPolygonPriceText(provider: Provider, address: Point): String {
        val minDeliveryPrice =
            getSelectedAddressPolygon(provider, address)?.minDeliveryPrice?.toDoubleOrNull()
                ?: provider.minOrderSum.toDouble()
        val currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)
        return context.getString(
            R.string.dialog_address_selection_min_price,
            "${RoundUtils.roundPrice(minDeliveryPrice)} $currency"
        )
    }

    /**
     * Resolves which provider address should serve an address: a ProviderAddress gives its own id,
     * and types other than Address give null.
     */
    fun getNewAddressId(address: Point, deliveryType: String): String? {
        return when (address) {
            is ProviderAddress -> address.addressId
            is Address -> {
                // Last provider address whose polygon contains the selected location
                var addressId: String? = null
                for (providerAddress in getProviderAddresses(providerId)) {
                    for (polygon in providerAddress.polygons) {
                        if (PolygonUtils.isLocationExistInPolygon(
                                com.braderel.pro.util.polygon.Point.fromLatLng(address.location),
                                polygon.polygon
                            )
                        ) {
                            addressId = providerAddress.addressId
                        }
                    }
                }
                // Without polygons the loop above can't match, so the nearest enabled provider
                // address is used, but only for points inside a tenant city.
                if (!checkIfProviderAddressesHasPolygons(providerId)) {
                    addressId = if (checkIfAddressIsInCity(address.location)) {
                        getNearestAddress(providerId, address, true)?.addressId
                    } else {
                        null
                    }
                } else if (addressId != null) {
                    if (checkIfProviderAddressesHasPolygons(providerId)
                        && !checkIfProviderAddressPolygonsContainsSelectedLocation(
                            addressId,
                            address
                        )
                        && deliveryType == "delivery"
                    ) {
                        addressId = null
                    }
                } else if (deliveryType != "delivery") {
                    addressId = order.providerAddressId
                }
                addressId
            }
            else -> null
        }
    }

    /**
     * Fetches the provider's addresses and sets each one's polygons from the repository, changing
     * the returned objects in place.
     */
    private fun getProviderAddresses(providerId: String): List<ProviderAddress> {
        val providerAddresses = shopRepository.getProviderAddressList(providerId).toMutableList()
        for (providerAddress in providerAddresses) {
            providerAddress.polygons =
                shopRepository.getProviderAddressPolygonList(providerAddress.addressId)
        }
        return providerAddresses
    }

    /**
     * Returns null for an empty address instead of asking the repository for the nearest point to
     * it.
     */
    private fun getNearestAddress(
        providerId: String,
        selectedAddress: Address,
        filterBasedOnEnabled: Boolean
    ): ProviderAddress? {
        return if (!selectedAddress.isAddressEmpty()) {
            shopRepository.getNearestProviderAddress(
                providerId,
                selectedAddress.location,
                filterBasedOnEnabled
            )
        } else {
            null
        }
    }

    /**
     * Throws if the provider for providerId is no longer cached.
     */
    fun getProvider() = shopRepository.getProvider(providerId)!!

    /**
     * Sends the order with the cart re-read from the repository, the interval resolved from its
     * stored id, and one or two addresses from getOrderAddresses. Tariff prepayment is passed on
     * as well. A success leads to one of three outcomes: a payment link, waiting for prepayment,
     * or a final order that is tracked.
     */
    fun createOrder(intercom: String?, comment: String) {
        order.comment = comment
        order.orderType = "SHOP"

        orderRepository.createOrderRequest(
            context,
            order,
            order.orderTimeInterval?.let { orderRepository.getOrderTimeInterval(it) },
            profile,
            tariff,
            getOrderAddresses(),
            order.promo,
            tariff.prepaymentRequired,
            passengerFriend,
            shopRepository.getCartList(tariffId),
            getSummaryCost(),
            deliveryType,
            order.providerAddressId,
            null,
            intercom,
            null,
            object : RequestCallbackListener {
                override fun onPreExecute(d: Disposable) {
                }

                override fun onPostExecute() {
                }

                // Metadata is stored before the branches, so order.orderId and orderNumber are set
                // when the analytics parameters below read them.
                override fun onSuccess(result: CreateOrderResult) {
                    setOrderMetaData(
                        result.orderId.toString(),
                        result.orderNumber ?: "",
                        "SHOP"
                    )
                    if (result.paymentLink?.isNotEmpty() == true) {
                        paymentLink = result.paymentLink
                        viewState.showPrepaymentLink(result.paymentLink!!)
                    } else if (result.waitingForPrepayment == 1) {
                        viewState.initCheckingOrderInfo(true, false)
                    } else {
                        // Final order: the status is stored, the cached shop data is cleared, a
                        // "create_order" analytics event is sent, and tracking starts.
                        // order_number is only added when it is non-empty.
                        setOrderStatus(result.type)
                        clearShopData()
                        val params = mutableMapOf<String, String>()
                        params["order_id"] = order.orderId
                        if (order.orderNumber.isNotEmpty()) {
                            params["order_number"] = order.orderNumber
                        }
                        params["order_type"] = "SHOP"
                        params["city_id"] = profile.cityId
                        params["client_id"] = profile.clientId
                        params["client_phone"] = profile.phone
                        params["currency"] = profile.balanceCurrency
                        AnalyticsHelper.pushEvent(
                            context,
                            "create_order",
                            params
                        )

                        viewState.startTracking(
                            order.orderId,
                            order.orderNumber,
                            "SHOP"
                        )
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()

                    val errorText = context.getString(ErrorUtils.getErrorDescription(e))
                    val screenState = ScreenState.Warning(errorText)

                    // A "NO_REMAINDERS" response tells the view that the cart content changed
                    // instead of showing a warning.
                    if (e is ResponseError && e.info == "NO_REMAINDERS") {
                        viewState.onChangeCartContent()
                    } else {
                        viewState.showScreenState(screenState)
                    }
                }
            })
    }

    /**
     * prepareAddresses runs first so addressList holds the current provider and customer
     * addresses, and it throws when the provider has no addresses. The passenger comes from
     * order.passenger here, not from passengerFriend as in createOrder.
     */
    fun getOrderPrice() {
        prepareAddresses()
        // As in createOrder: a shop order's price takes the bonus chosen for it (see OrderRepositoryImpl.getOrderPrice).
        order.orderType = "SHOP"

        orderRepository.getOrderPrice(
            context,
            order,
            order.orderTimeInterval?.let { orderRepository.getOrderTimeInterval(it) },
            profile,
            getOrderAddresses(),
            order.promo,
            order.passenger,
            shopRepository.getCartList(tariffId),
            getSummaryCost(),
            deliveryType,
            order.providerAddressId,
            null,
            object : RequestCallbackListener {
                override fun onPreExecute(d: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onPostExecute() {

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    viewState.showScreenState(
                        ScreenState.Warning(
                            context.getString(ErrorUtils.getErrorDescription(e))
                        )
                    )
                }

                override fun onSuccess(result: CostResult) {
                    viewState.showScreenState(ScreenState.Success())

                    // When the server sum exceeds the order's bonus, the bonus is added back. For
                    // example, 900 with bonus 100 shows 1000. Otherwise the undiscounted sum is
                    // shown, or 0.0 when that is missing.
                    val summaryCost: Double = when {
                        result.summaryCost != null
                                && result.summaryCost.toDouble() > order.bonus.toDouble() -> result.summaryCost.toDouble() + order.bonus.toDouble()
                        else -> result.summaryCostNoDiscount?.toDouble() ?: 0.0
                    }
                    viewState.showCostValue(
                        summaryCost,
                        result.summaryCostNoDiscount?.toDoubleOrNull(),
                        result.deliveryCost?.toDoubleOrNull(),
                        result.discount ?: ""
                    )

                    val intervals =
                        timeIntervalToOrderTimeIntervalMapper.responseToCachedList(result.timeInterval)

                    // An empty interval list shows the "taking is over" text instead of a time.
                    if (intervals.isEmpty()) {
                        val timeToShow = TimeIntervalForShow(
                            R.string.shop_taking_is_over,
                            null,
                            null, false, false
                        )
                        viewState.showOrderTime(timeToShow)
                    } else {
                        // Each interval is stored. Its id is replaced by generateUniqueId unless
                        // the AppParams flag tested here is set.
                        for (interval in intervals) {
                            if (!AppParams.isMirSushi) {
                                interval.intervalId = interval.generateUniqueId()
                            }
                            orderRepository.insertOrderTimeInterval(interval)
                        }
                        // With no chosen interval, the first one is selected and stored. Otherwise
                        // the stored interval is shown, or nothing is shown if it can no longer be
                        // found.
                        if (order.orderTimeInterval == null) {
                            val firstInterval = intervals[0]
                            order.orderTimeInterval = firstInterval.intervalId
                            orderRepository.setOrderTimeInterval(
                                order.id,
                                firstInterval.intervalId!!
                            )
                            viewState.showOrderTime(getIntervalText(firstInterval, true, true))
                        } else {
                            orderRepository.getOrderTimeInterval(order.orderTimeInterval!!)?.let {
                                viewState.showOrderTime(getIntervalText(it, true, true))
                            }
                        }
                    }

                    // The view reloads the cart when any returned item has missingItems set and is
                    // either unavailable or missing some units.
                    var needReloadCart = false
                    result.cartItems?.forEach {
                            if (it.missingItems != null && (it.available == 0 || it.missingItems > 0)){
                                needReloadCart = true
                            }
                    }

                    if (needReloadCart) {
                        viewState.onChangeCartContent()
                    }
                }
            })
    }

    /**
     * Checked in this order: soonTime gives "as soon as possible" with the minutes formatted in
     * the saved "lang" locale. Type "today" or "tomorrow" gives that label followed by ": " and
     * the value. Anything else gives "date value". For example, type "today" with value
     * "12:00-13:00" shows the today label plus ": 12:00-13:00".
     */
    private fun getIntervalText(
        selectedInterval: OrderTimeInterval,
        isAllowToCreateOrder: Boolean?,
        isToday: Boolean?
    ): TimeIntervalForShow =
        when {
            selectedInterval.soonTime != null -> {
                TimeIntervalForShow(
                    R.string.soon_as_possible,
                    DateUtils.getTimeFromMinutes(
                        context.applicationContext,
                        (selectedInterval.soonTime ?: "0").toInt(),
                        Locale(preferencesHelper.getText("lang"))
                    ),
                    null,
                    isAllowToCreateOrder,
                    isToday
                )
            }
            selectedInterval.type != null -> {
                when (selectedInterval.type) {
                    "today" -> {
                        TimeIntervalForShow(
                            R.string.today,
                            null,
                            ": ${selectedInterval.value}",
                            isAllowToCreateOrder,
                            isToday
                        )
                    }
                    "tomorrow" -> {
                        TimeIntervalForShow(
                            R.string.tomorrow,
                            null,
                            ": ${selectedInterval.value}",
                            isAllowToCreateOrder,
                            isToday
                        )
                    }
                    else -> {
                        TimeIntervalForShow(
                            null,
                            null,
                            "${selectedInterval.date} ${selectedInterval.value}",
                            isAllowToCreateOrder,
                            isToday
                        )
                    }
                }
            }
            else -> {
                TimeIntervalForShow(
                    null,
                    null,
                    "${selectedInterval.date} ${selectedInterval.value}",
                    isAllowToCreateOrder,
                    isToday
                )
            }
        }

    /**
     * Requests card binding. withOrderCreation is passed through to the view with the binding
     * link. A ResponseError shows its description, and any other error shows the generic error
     * state.
     */
    fun addCard(withOrderCreation: Boolean) {
        profileRepository.createCardRequest(profile, object : RequestCallbackListener {

            override fun onPreExecute(d: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onPostExecute() {

            }

            override fun onError(e: Throwable) {

                when (e) {
                    is ResponseError -> {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(
                                    ErrorUtils.getErrorDescription(
                                        e
                                    )
                                )
                            )
                        )
                    }
                    else -> viewState.showScreenState(ScreenState.Error())
                }
            }

            override fun onSuccess(operId: String?, link: String?) {

                // The binding is only shown when both the operation id and the link came back.
                if (link != null && operId != null) {
                    // The link arrives with &lt; and &gt; entities, which are turned back into <
                    // and > before being shown.
                    viewState.showCardBinding(operId, link.replace("&lt;", "<").replace("&gt;", ">"), withOrderCreation)
                }
            }
        })
    }

    /**
     * The Int result goes straight into the success state for the view to read.
     */
    fun checkCardBinding(orderId: String) {
        profileRepository.checkCardBinding(profile, orderId, object : RequestCallbackListener {

            override fun onPreExecute(d: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onPostExecute() {

            }

            override fun onError(e: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(
                        context.getString(
                            ErrorUtils.getErrorDescription(
                                e
                            )
                        )
                    )
                )
            }

            override fun onSuccess(result: Int) {
                viewState.showScreenState(ScreenState.Success(result))
            }

        })
    }

    /**
     * Once the card list arrives, binding checks stop and the payment list is refreshed. If an
     * order was waiting on the binding, the view is asked to create it.
     */
    fun requestCardList() {
        profileRepository.getCardList(profile, object : RequestCallbackListener {

            override fun onPreExecute(d: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onPostExecute() {

            }

            override fun onError(e: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(
                        context.getString(
                            ErrorUtils.getErrorDescription(
                                e
                            )
                        )
                    )
                )
            }

            override fun onSuccess(list: List<Any>) {
                viewState.enableBindCheckingProcess(false)
                // The refresh is launched as a coroutine that switches to Main. It runs after this
                // callback, so it may finish after the success state and createOrder below.
                presenterScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        refreshPaymentList()
                    }
                }
                viewState.showScreenState(ScreenState.Success())

                if (createOrderOnCardIsBind) {
                    createOrderOnCardIsBind = false
                    viewState.createOrder()
                }
            }

        })
    }

    /**
     * Polls the server order while prepayment is pending. Rejected means checking stops, the order
     * gets a new UUID so a retry is sent as a new order, and a warning is shown. waitingPrepayment
     * 0 finalises it as createOrder does. Any other state changes nothing.
     */
    fun requestOrderInfo() {
        orderRepository.requestOrderInfo(
            profile,
            false,
            false,
            order.orderId, "SHOP", object : RequestCallbackListener {
                override fun onPreExecute(d: Disposable) {
                }

                override fun onPostExecute() {
                }

                override fun onSuccess(result: OrderInfo) {
                    if (result.statusGroup == "rejected") {
                        viewState.initCheckingOrderInfo(false, false)
                        updateOrderUUID()
                        viewState.showOrderCreationWarning()
                    } else if (result.waitingPrepayment == 0) {
                        setOrderMetaData(
                            result.orderId.toString(),
                            result.orderNumber ?: "",
                            "SHOP"
                        )
                        setOrderStatus(result.statusGroup)
                        clearShopData()
                        viewState.initCheckingOrderInfo(false, true)
                    }
                }

                // Errors are only printed, so a failed poll leaves the screen as it was.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })
    }

    /**
     * The orderType argument is what gets persisted, while the in-memory order always takes
     * "SHOP".
     */
    fun setOrderMetaData(
        orderIdReceived: String,
        orderNumber: String,
        orderType: String
    ) {
        order.orderId = orderIdReceived
        order.orderNumber = orderNumber
        order.orderType = "SHOP"
        orderRepository.setOrderMetaData(order.id, orderIdReceived, orderNumber, orderType)
    }

    /**
     * Stored under the server orderId, so setOrderMetaData must have run first.
     */
    fun setOrderStatus(status: String) {
        order.status = status
        orderRepository.setOrderStatus(order.orderId, status)
    }

    /**
     * A null item clears the interval only in memory, and only a non-null one is persisted. Either
     * way a new price is requested, which is how getOrderPrice later picks the first interval
     * again.
     */
    fun onIntervalSelected(item: OrderTimeInterval?) {
        order.orderTimeInterval = item?.intervalId

        if (item != null) {
            orderRepository.setOrderTimeInterval(order.id, item.intervalId)
            viewState.showOrderTime(getIntervalText(item, true, null))
        }

        getOrderPrice()
    }

    /**
     * Fills addressList as prepareAddresses does, but without a toast, and looks the address up by
     * provider and id. The !! calls throw if the order has no provider address id or it is not
     * cached.
     */
    fun checkProviderAddress() {
        val cachedProviderAddresses = shopRepository.getProviderAddressList(providerId)

        if (cachedProviderAddresses.isEmpty()) {
            throw IndexOutOfBoundsException("Provider should have at least one address")
        } else {
            val selectedProviderAddress = shopRepository.getProviderAddress(
                providerId,
                order.providerAddressId!!
            )!!

            addressList[0] = providerAddressToAddressMapper.responseToCached(selectedProviderAddress)
            addressList[1] = currentAddress

            updateOrderProviderAddressId(selectedProviderAddress.addressId)
        }
    }

    /**
     * Reads the cart from the repository, not from cartList. It returns false at the first line
     * whose quantity exceeds its remainder. A null id, or lines without remainder data, count as
     * available; for example, 2 ordered against 5 in stock passes.
     */
    fun checkRemaindersAvailable(addressId: String?): Boolean {
        return if (addressId != null) {
            var available = true

            for (item in shopRepository.getCartList(tariffId)) {
                val remainder =
                    shopRepository.getProductRemainders(item.productId, addressId, item.typeId)
                if (remainder != null && item.quantity > remainder.count) {
                    available = false
                    break
                }
            }
            available
        } else true
    }

    fun checkIfProviderAddressesEnabled(addressId: String): Boolean {
        return shopRepository.isProviderAddressesEnabled(addressId)
    }

    /**
     * Runs on the IO dispatcher and switches to Main only for view calls. A warning is shown, an
     * error is only recorded to Crashlytics, and a success updates the profile balances and
     * refreshes the payment list.
     */
    private fun clientBalanceRequest() = presenterScope.launch(Dispatchers.IO) {

        val providerData = UpdateExternalData(
            providerId,
            order.providerAddressId!!,
            tariff.positionId
        )

        when (val result = profileRepository.clientBalanceRequest(profile, providerData)) {
            is RequestResult.Warning -> {
                withContext(Dispatchers.Main) {
                    viewState.showScreenState(ScreenState.Warning(result.info))
                }
            }
            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
            }
            is RequestResult.Success -> {
                // The cast throws ClassCastException if the success data is of another type.
                profileRepository.handleBalanceResult(profile, null, result.data as ClientBalancesResponse)

                profile = profileRepository.getProfile()

                withContext(Dispatchers.Main) {
                    refreshPaymentList()
                }
            }
        }
    }

    /**
     * Reloads the order so the bonus reflects what was last stored, for example after another
     * screen changed it.
     */
    fun refreshBonusCount() {
        order = orderRepository.getTempOrder()!!
        paymentBonuses = order.bonus.toDouble()
    }

    fun showBonus() {
        viewState.showBonusData(profile, tariff)
    }

    /**
     * Builds the payment list from the stored payments plus one synthetic entry, then resolves
     * which payment to show as selected.
     */
    fun refreshPaymentList() {
        profile = profileRepository.getProfile()
        val pays = profileRepository.getPaymentList()

        val finallyPays = mutableListOf<PaymentType>()

        var containsCard = false

        // Any stored "CARD" payment makes the extra entry "TEMP_ADD_CARD"; with none it is
        // "TEMP_CARD_BINDING_ON_CREATION".
        for (payType in pays) {
            if (payType.paymentType == "CARD") {
                containsCard = true
            }
        }

        finallyPays.add(
            PaymentType(
                if (containsCard) {
                    "TEMP_ADD_CARD"
                } else {
                    "TEMP_CARD_BINDING_ON_CREATION"
                }
            )
        )

        payments = pays.plus(finallyPays).sortedWith(PaymentSortComparator())

        // A card or corporate payment is narrowed to the exact card by pan, or the account by
        // company. A type listed in PAYMENT_FAKE_ARRAY is shown as a synthetic entry. Otherwise
        // setupPayment chooses one, and its !! throws if it returns null.
        var tempPayment = profileRepository.getPaymentByType(profile.paymentType)
        if (tempPayment != null) {
            if (tempPayment.paymentType == "CARD") {
                tempPayment = profileRepository.getPayment(profile.pan)
            } else if (tempPayment.paymentType == "CORP_BALANCE") {
                tempPayment = profileRepository.getPayment(profile.company)
            }
        } else if (BusinessConstants.PAYMENT_FAKE_ARRAY.contains(profile.paymentType)) {
            tempPayment = PaymentType(profile.paymentType)
        } else {
            tempPayment =
                profileRepository.getPaymentByType(profileRepository.setupPayment(profile)!!.paymentType)
        }

        viewState.showPayment(tempPayment ?: PaymentType("INDEFINED"))
    }

    fun refreshPassengers() {
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * Runs once an order is accepted. It removes the tariff's cart and the cached catalogue,
     * providers and provider addresses.
     */
    fun clearShopData() {
        shopRepository.deleteCartList(tariffId)
        shopRepository.deleteSectionList()
        shopRepository.deleteProductList()
        shopRepository.deleteSpecializationList()
        shopRepository.deleteProviderList()
        shopRepository.deleteProviderAddressList()
    }

    /**
     * Both !! throw if the order has no provider address id or that address is not cached for
     * providerId.
     */
    fun getSelectedProviderAddress() =
        shopRepository.getProviderAddress(
            providerId,
            order.providerAddressId!!
        )!!

    fun getCountry(code: String): Country? =
        profileRepository.getCountryByCode(code)

    /**
     * subList returns a view backed by addressList, so for non-delivery orders only slot 0, the
     * provider address, is sent, and writes to the view reach addressList.
     */
    fun getOrderAddresses(): MutableList<Address> {
        return if (deliveryType != "delivery") {
            addressList.subList(0, 1)
        } else {
            addressList
        }
    }

    /**
     * Unlike the overload taking an id, this one does not attach polygons.
     */
    private fun getProviderAddresses() = shopRepository.getProviderAddressList(providerId)

    fun getSummaryCost() =
        shopRepository.getCartSummaryCost(order.tariffId).toString()

    fun getWorkingHours(address: ProviderAddress): Pair<String, String> =
        shopRepository.getWorkingHours(address)

    /**
     * Only the field changes; nothing is persisted and addressList is not rebuilt until
     * prepareAddresses or checkProviderAddress runs.
     */
    fun updateCurrentAddress(address: Address) {
        currentAddress = address
    }

    fun updatePassenger(passenger: Passenger?) {
        passengerFriend = passenger
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * Persisted under currentAddress.id. Fields other than the four listed are persisted only and
     * not mirrored in memory.
     */
    fun updateAddressField(field: String, text: String) {
        orderRepository.updateAddressField(currentAddress.id, field, text)
        // The order is sent with this address (addressList holds it), so it takes the typed value too.
        when (field) {
            "apt" -> currentAddress.apt = text
            "floor" -> currentAddress.floor = text
            "porch" -> currentAddress.porch = text
            "intercom" -> currentAddress.intercom = text
        }
    }

    fun updateOrderComment(comment: String) {
        orderRepository.setOrderComment(order.id, comment)
    }

    /**
     * "TEMP_ADD_CARD" only starts binding and leaves the profile payment unchanged.
     * "TEMP_CARD_BINDING_ON_CREATION" is stored with empty pan and company.
     */
    fun updatePayment(payment: PaymentType) {

        when (payment.paymentType) {
            "TEMP_ADD_CARD" -> {
                addCard(false)
            }
            "TEMP_CARD_BINDING_ON_CREATION" -> {
                profile.paymentType = payment.paymentType
                profileRepository.setProfilePayment(
                    profile.id,
                    profile.paymentType,
                    "",
                    ""
                )
                refreshPaymentList()
            }
            else -> {
                profile.paymentType = payment.paymentType
                // The payment id becomes the pan only for "CARD" and the company only for
                // "CORP_BALANCE", and the other is cleared. For example, CORP_BALANCE with id X
                // stores company X and an empty pan.
                profile.pan = if (profile.paymentType == "CARD")
                    payment.paymentId
                else
                    ""
                profile.company = if (profile.paymentType == "CORP_BALANCE")
                    payment.paymentId
                else
                    ""

                profileRepository.setProfilePayment(
                    profile.id,
                    profile.paymentType,
                    profile.pan,
                    profile.company
                )
                refreshPaymentList()
            }
        }
    }

    private fun updateOrder(order_: Order) {
        order = order_
        orderRepository.updateOrder(order)
    }

    /**
     * Persists the id first, then mirrors it on the in-memory order so later reads of
     * order.providerAddressId see it.
     */
    private fun updateOrderProviderAddressId(id: String) {
        order.also { order ->
            orderRepository.setOrderProviderAddress(order.id, id)
            order.providerAddressId = id
        }
    }

    /**
     * A fresh random UUID, stored on the order in memory and in the repository. requestOrderInfo
     * calls it after a rejection.
     */
    fun updateOrderUUID() {
        val uuid = UUID.randomUUID().toString()
        order.uuid = uuid
        orderRepository.setOrderUUID(order.id, uuid)
    }
}
