/*
 * Drives the shop screens for the temporary order. `init` loads the order, profile, addresses and
 * tariff, then either shows the first screen or fetches providers and caches them with their
 * addresses and polygons before choosing the start destination. The setters for delivery type,
 * delivery cost, promo and provider address write to both the in-memory `order` and
 * `OrderRepository`, so the two stay equal. `getOrderPrice` sends the cart for pricing and merges
 * the returned items into the cached cart, recording any shortages, before handing the totals to
 * the view. `init` must run first, because the other methods read the lateinit `order`, `tariff`,
 * `tariffId` and `currentAddress`.
 */
package com.braderel.pro.ui.shop

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CartItemPromoInfo
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.order.CostResult
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import moxy.MvpPresenter

import timber.log.Timber

class ShopRootPresenter(
    val context: Context,
    val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    val providerItemToProviderMapper: ProviderItemToProviderMapper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ShopRootView>() {
    /**
     * The order's first address, set in `init`. It is the reference point for nearest provider
     * address lookups, the city check in `onSuccess`, and the delivery destination sent for
     * pricing.
     */
    private lateinit var currentAddress: Address
    /**
     * Resolved in `init` from `order.tariffId`. `tariffId` copies `tariff.tariffId` and keys every
     * cart query made without an explicit tariff argument.
     */
    lateinit var tariff: Tariff
    lateinit var tariffId: String
    /**
     * `deliveryType` and `deliveryCost` start from the order in `init`. After that they change
     * only through `updateDeliveryType` and `updateDeliveryCost`, which also update the order and
     * the repository.
     */
    var deliveryType: String? = null
    var deliveryCost: Double = 0.0
    lateinit var profile: Profile
    lateinit var order: Order
    /**
     * Built once at construction from the tenant city list, and read only by
     * `checkIfAddressIsInCity`.
     */
    private val detectCity = DetectCity(tenantRepository.getTenantCityList())
    /**
     * Starts as the order's stored addresses. `getOrderPrice` replaces it with the route actually
     * sent for pricing.
     */
    private var addressList = mutableListOf<Address>()
    private var defaultTitle = ""

    var buttonState: String = "IDLE"

    /**
     * Preconditions: a temporary order must exist (`!!`), it must have at least one address
     * (`addressList[0]`), and its tariff must be known, otherwise an `IllegalArgumentException` is
     * thrown. All fields must be assigned before the toolbar title is computed, because
     * `getTitleText` reads `tariff`.
     */
    fun init(
        providerId: String?,
        defaultTitle: String,
        requiredLoadProvider: Boolean,
    ) {
        order = orderRepository.getTempOrder()!!
        profile = profileRepository.getProfile()
        this.defaultTitle = defaultTitle
        addressList = orderRepository.getAddresses(order.id).toMutableList()
        currentAddress = addressList[0]
        deliveryCost = order.deliveryCost
        deliveryType = order.deliveryType
        tariff = tenantRepository.getTariff(order.tariffId) ?: throw IllegalArgumentException("Unknown tariff")
        tariffId = tariff.tariffId

        viewState.setToolbarText(getTitleText())

        // The network is skipped when the provider id is "0" or loading is not required. A null id
        // with loading required reaches `requestProviderList`, which shows the provider-loading
        // error and makes no request.
        if (providerId == "0" || !requiredLoadProvider) viewState.prepareFirstScreen()
        else requestProviderList(providerId)
    }

    /**
     * If `defaultTitle` is set, it wins. For example, "Shop" returns "Shop". With an empty
     * `defaultTitle`, a provider id of "0" gives `tariff.tariffName`, and any other provider id
     * gives a single space.
     */
    fun getTitleText(): String {
        return if (tariff.providerId == "0" && defaultTitle.isEmpty()) tariff.tariffName
        else if (defaultTitle.isNotEmpty()) defaultTitle
        else " "
    }

    /**
     * With `shouldConfigScreen` false, providers are fetched and cached silently: no loading state
     * and no navigation. Error and empty-list states are still shown.
     */
    fun requestProviderList(
        providerId: String?,
        shouldConfigScreen: Boolean = true
    ) {
        if (providerId == null) {
            viewState.showScreenState(ScreenState.Error(context.getString(R.string.error_provider_loading)))
            Timber.e("Wrong provider id")
            return
        }

        shopRepository.getProviderList(
            profileRepository.getProfile(),
            "1",
            providerId,
            null,
            tariffId,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    // The loading state appears only when this call is meant to set up the screen.
                    if (shouldConfigScreen) viewState.showScreenState(ScreenState.Loading)
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }

                // Results go to the mapper only after the type check. The mapped providers are
                // then written to the repository.
                override fun onSuccess(result: List<Any>, baseMeta: BaseMeta?) {
                    // The response is used only when every element is a ProviderItem
                    @Suppress("UNCHECKED_CAST")
                    val providerItems =
                        (if (result.all { it is ProviderItem }) result else null) as List<ProviderItem>?
                    val list = providerItemToProviderMapper
                        .responseToCachedList(providerItems!!)
                    // An empty response shows an error and stops before anything is cached or any
                    // navigation happens.
                    if (list.isEmpty()) {
                        viewState.showScreenState(ScreenState.Error(context.getString(R.string.list_is_empty)))
                        return
                    }

                    // Each provider's addresses and their polygons are upserted before the
                    // provider itself. Polygons whose point data is empty are not stored.
                    for (provider in list) {
                        for (address in provider.address) {
                            shopRepository.upsertProviderAddress(address)
                            for (polygon in address.polygons) {
                                if (polygon.polygon.isNotEmpty())
                                    shopRepository.upsertProviderAddressPolygon(polygon)
                            }
                        }
                        shopRepository.upsertProvider(provider)
                    }

                    if (shouldConfigScreen) {
                        // Only the first provider decides the start screen. A `catalogType` of
                        // "items" opens the catalog, and any other value, including null, opens
                        // sections.
                        val navId =
                            if (list[0].catalogType == "items") R.id.nav_catalog
                            else R.id.nav_sections
                        viewState.showScreenState(ScreenState.Success())
                        viewState.showStartDestination(navId)
                        viewState.prepareFirstScreen()
                    }
                }

                override fun onPostExecute() {}

            }
        )
    }

    fun updateProfile() {
        profile = profileRepository.getProfile()
    }

    /**
     * True when `DetectCity` maps the coordinates to one of the tenant's cities. It gates the cart
     * button in `getOrderPrice`.
     */
    fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    /**
     * False for a null id, and false when no provider with that id is cached in `ShopRepository`.
     */
    fun isProviderExist(providerId: String?): Boolean {
        return providerId != null && getProvider(providerId) != null
    }

    /**
     * Re-reads the stored temporary order and writes its provider address and delivery type back
     * through the update methods, which persist them again and sync the fields. Example: a stored
     * delivery type of null leaves `order.deliveryType` null, so "delivery" is returned but not
     * saved.
     */
    fun checkDeliveryType(): String {
        orderRepository.getTempOrder()?.let {
            it.providerAddressId?.let { address -> updateOrderProviderAddressId(address) }
            it.deliveryType?.let { address -> updateDeliveryType(address) }
        }
        return order.deliveryType ?: "delivery"
    }

    /**
     * Each setter below updates the repository and the in-memory `order` together, so later
     * pricing requests see the new value without reloading.
     */
    fun setOrderPromo(promo: String) {
        orderRepository.setOrderPromo(order.id, promo)
        order.promo = promo
    }

    fun updateOrderProviderAddressId(addressId: String?) {
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.providerAddressId = addressId
    }

    fun updateDeliveryType(type: String) {
        this.deliveryType = type
        order.deliveryType = type
        orderRepository.setOrderDeliveryType(order.id, type)
    }

    fun updateDeliveryCost(cost: Double) {
        this.deliveryCost = cost
        order.deliveryCost = cost
        orderRepository.setOrderDeliveryCost(order.id, cost)
    }

    fun getCartList(): List<CartItem> {
        return shopRepository.getCartList(tariffId)
    }

    fun getProvider(providerId: String): Provider? {
        return shopRepository.getProvider(providerId)
    }

    /**
     * Uses the given tariff, not the `tariffId` field. `getOrderPrice` passes `order.tariffId`
     * here.
     */
    fun getSummaryCost(tariffId: String): Double {
        return shopRepository.getCartSummaryCost(tariffId)
    }

    fun deleteCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }

    /**
     * A saved provider address id takes priority. Without one, the address nearest
     * `currentAddress` is used. Either lookup returning null throws through `!!`, including when
     * `currentAddress` is empty.
     */
    fun getProviderAddress(providerId: String): ProviderAddress {
        return if (order.providerAddressId.isNullOrEmpty()) getNearestAddress(
            providerId,
            currentAddress
        )!!
        else
            shopRepository.getProviderAddress(order.providerAddressId!!)!!
    }

    /**
     * Requires a non-empty cart whose first item has a provider id. That provider decides the
     * pricing route. If the provider has no cached addresses, only an error is logged and no
     * request or state change happens.
     */
    fun getOrderPrice(context: Context, tariffId: String, isCartFragment: Boolean) {
        val providerId = shopRepository.getCartList(tariffId)[0].providerId!!
        if (shopRepository.getProviderAddressList(providerId).isNotEmpty()) {
            // The repository's selected provider address is stored on the order here. It is not
            // saved through `updateOrderProviderAddressId`.
            order.providerAddressId = orderRepository.getSelectedProviderAddressId(order)!!

            val address = shopRepository.getProviderAddress(order.providerAddressId!!)!!

            // The order's delivery type wins. Otherwise the first entry of the address's
            // `deliveryType` list string is used. This local value, not the field, drives the
            // route and the stored cost.
            val deliveryType =
                order.deliveryType
                    ?: CollectionHelper.convertStringToList(address.deliveryType)[0]

            // The route is rebuilt from scratch: the provider address alone for any non-delivery
            // type, or the provider address followed by `currentAddress` for "delivery".
            addressList = mutableListOf()
            addressList.add(providerAddressToAddressMapper.responseToCached(address))

            if (deliveryType == "delivery") addressList.add(currentAddress)

            orderRepository.getOrderPrice(
                context,
                order,
                null,
                profile,
                addressList,
                order.promo,
                Passenger("", ""),
                shopRepository.getCartList(tariffId),
                getSummaryCost(order.tariffId).toString(),
                deliveryType,
                order.providerAddressId,
                null,
                object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {}

                    // Any failure blocks the button, but a warning is shown only for a
                    // `ResponseError`.
                    override fun onError(throwable: Throwable) {
                        throwable.printStackTrace()
                        viewState.showState("BLOCKED")
                        if (throwable is ResponseError) {
                            viewState.showScreenState(
                                ScreenState.Warning(
                                    context.getString(
                                        ErrorUtils.getErrorDescription(throwable)
                                    )
                                )
                            )
                        }
                    }

                    // The state becomes `IDLE`, except on the cart screen when `currentAddress`
                    // lies outside every tenant city; then it becomes `BLOCKED`.
                    override fun onSuccess(result: CostResult) {
                        if (isCartFragment) {
                            if (!checkIfAddressIsInCity(currentAddress.location)) {
                                viewState.showState("BLOCKED")
                            } else {
                                viewState.showState("IDLE")
                            }
                        } else {
                            viewState.showState("IDLE")
                        }

                        shopRepository.deletePromoFreeCartItems()

                        // When the server returns no cart items, nothing else happens: the
                        // delivery cost is not updated and the view receives no totals.
                        result.cartItems?.let { list ->
                            val cartList = mutableListOf<CartItem>()
                            // Each shortage is recorded as (server says `available` == 1, product
                            // name or "", missing count as text).
                            val remainders = mutableListOf<Triple<Boolean, String, String>>()
                            val cacheCartList = shopRepository.getCartList(tariffId)
                            list.forEach { newCartItem ->
                                val typeId =
                                    CollectionHelper.convertListToString(newCartItem.typeId ?: emptyList(), false)
                                val typeName =
                                    CollectionHelper.convertListToString(newCartItem.typeName ?: emptyList(), true)

                                var isExist = false
                                for (cachedCartItem in cacheCartList) {
                                    // A match needs both the product id and the flattened type id.
                                    // Every matching cached item is updated, not just the first
                                    // one.
                                    if (cachedCartItem.productId == newCartItem.productId && cachedCartItem.typeId == typeId) {
                                        isExist = true

                                        // A missing quantity becomes 0, while a missing
                                        // `available` counts as 1. So a quantity-less item is
                                        // still stored, with quantity 0.
                                        cachedCartItem.quantity = newCartItem.quantity ?: 0
                                        cachedCartItem.images = newCartItem.images ?: listOf()
                                        cachedCartItem.price =
                                            RoundUtils.formatPrice(newCartItem.price)
                                        cachedCartItem.priceWithDiscount =
                                            RoundUtils.formatPrice(newCartItem.priceWithDiscount, true)

                                        if (newCartItem.promoInfo?.id != null && newCartItem.promoInfo.codeId != null) {
                                            shopRepository.upsertCartPromoInfo(
                                                CartItemPromoInfo(
                                                    cachedCartItem.id,
                                                    newCartItem.promoInfo.id.toString(),
                                                    newCartItem.promoInfo.codeId.toString()
                                                )
                                            )
                                        }

                                        // An item explicitly marked unavailable (0) is deleted
                                        // from the cart and left out of the list sent to the view.
                                        if ((newCartItem.available ?: 1) == 0) {
                                            shopRepository.deleteCartItem(cachedCartItem.id)
                                        } else {
                                            shopRepository.updateCartItem(cachedCartItem)
                                            cartList.add(cachedCartItem)
                                        }

                                        // A row is written only when items are missing and a
                                        // provider address is set. It stores the cart quantity,
                                        // not the shortage. Example: quantity 3 with 2 missing
                                        // stores 3 and records a shortage of "2".
                                        newCartItem.missingItems?.toInt()?.let { missingItems ->
                                            order.providerAddressId?.let { providerAddressId ->
                                                if (missingItems > 0) {
                                                    shopRepository.getProductRemainders(
                                                        newCartItem.productId,
                                                        providerAddressId,
                                                        cachedCartItem.typeId
                                                    )?.let {
                                                        shopRepository.updateProductRemaindersCount(
                                                            it.id,
                                                            cachedCartItem.quantity.toString()
                                                        )
                                                    } ?: shopRepository.insertProductRemainders(
                                                        ProductRemainders(
                                                            newCartItem.productId,
                                                            providerAddressId,
                                                            cachedCartItem.typeId,
                                                            cachedCartItem.quantity
                                                        )
                                                    )
                                                }
                                            }
                                            // The shortage reaches the view even when no provider
                                            // address is set and nothing was stored.
                                            if (missingItems > 0)
                                                remainders.add(
                                                    Triple(
                                                        newCartItem.available == 1,
                                                        cachedCartItem.productName ?: "",
                                                        missingItems.toString()
                                                    )
                                                )
                                        }
                                    }
                                }
                                // Server items with no cached match are added only when their
                                // quantity is positive. They get `sectionId` "0", are marked as
                                // not chosen by the user, and get a sort value of `Int.MAX_VALUE`
                                // - 1.
                                if (!isExist && (newCartItem.quantity ?: 0) > 0) {
                                    val cartItem = CartItem()
                                    cartItem.quantity = newCartItem.quantity ?: 1
                                    cartItem.price = RoundUtils.formatPrice(newCartItem.price)
                                    cartItem.priceWithDiscount =
                                        RoundUtils.formatPrice(newCartItem.priceWithDiscount, true)
                                    cartItem.productName = newCartItem.name
                                    cartItem.typeId = typeId
                                    cartItem.sectionId = "0"
                                    cartItem.typeName = typeName
                                    cartItem.productId = newCartItem.productId
                                    cartItem.tariffId = tariffId
                                    cartItem.selectedByUser = false
                                    cartItem.images = newCartItem.images ?: listOf()
                                    cartItem.providerId = providerId
                                    cartItem.sort = Int.MAX_VALUE - 1
                                    // The inserted row id must be assigned before the promo info
                                    // below, because that record is keyed by the cart item id.
                                    cartItem.id = shopRepository.insertCartItem(cartItem)
                                    if (newCartItem.promoInfo?.id != null && newCartItem.promoInfo.codeId != null) {
                                        shopRepository.upsertCartPromoInfo(
                                            CartItemPromoInfo(
                                                cartItem.id,
                                                newCartItem.promoInfo.id.toString(),
                                                newCartItem.promoInfo.codeId.toString()
                                            )
                                        )
                                    }
                                    cartList.add(cartItem)
                                }
                            }

                            // A missing or unparsable cost becomes 0.0. The stored cost is 0.0
                            // unless the effective delivery type is "delivery", while the view always
                            // receives the server value.
                            val deliveryCost = result.deliveryCost?.toDoubleOrNull() ?: 0.0
                            // Example: with type "pickup" and a server cost of "150", the stored
                            // cost is 0.0 while the view gets 150.0.
                            updateDeliveryCost(
                                if (deliveryType == "delivery") deliveryCost else 0.0
                            )

                            val summaryCost = result.summaryCost?.toDoubleOrNull() ?: 0.0
                            val summaryCostNoDiscount =
                                result.summaryCostNoDiscount?.toDoubleOrNull()
                            // Only the exact string "0" is hidden. Null and every other value,
                            // such as "0.0", are passed through unchanged.
                            val discount =
                                if (result.discount == "0") null else result.discount

                            viewState.showReceivedCartItems(
                                cartList.toList(),
                                summaryCost,
                                summaryCostNoDiscount,
                                deliveryCost,
                                deliveryType,
                                discount,
                                result.commentOrder,
                                remainders,
                                result.promoActive
                            )
                        }
                    }

                    override fun onPostExecute() {}
                }
            )
            // Set once the price request has been issued. `onSuccess` and `onError` then switch
            // the state to `IDLE` or `BLOCKED`.
            viewState.showState("LOADING")
        } else {
            Timber.e("Error while order request")
        }
    }

    /**
     * Returns null for an empty address without querying the repository. Otherwise it asks for the
     * provider address nearest the address's location.
     */
    private fun getNearestAddress(
        providerId: String,
        address: Address
    ): ProviderAddress? {
        val validAddress = !address.isAddressEmpty()

        return if (validAddress)
            shopRepository.getNearestProviderAddress(providerId, address.location)
        else null
    }

    /**
     * Cancels the pending pricing request started by `getOrderPrice`.
     */
    fun clearRequest() {
        orderRepository.cancelOrderPriceRequest()
    }

    /**
     * Runs only when the current tariff's cart is empty. It then clears the cached cart (the
     * no-argument delete), sections, products, product types, additives and specializations.
     */
    fun clearShopData() {
        if (shopRepository.getCartList(tariffId).isEmpty()) {
            shopRepository.deleteCartList()
            shopRepository.deleteSectionList()
            shopRepository.deleteProductList()
            shopRepository.deleteProductTypeList()
            shopRepository.deleteProductAdditiveList()
            shopRepository.deleteSpecializationList()
        }
    }
}
