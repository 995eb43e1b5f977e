/*
 * Drives the cart screen by loading the temporary order, its tariff, the profile, the cart items,
 * their provider and the order's first address from the repositories into fields, then pushing
 * states and lists to CartView. `init` must run first, through `refreshState`, because almost
 * every other method reads `order`, `tariff`, `provider` or `currentAddress`, and `provider` is
 * set only when the cart has items. Changes to quantities, deletions, delivery type, delivery cost
 * and promo are written on the IO dispatcher inside `presenterScope`, and the view is then updated
 * on the UI dispatcher. Product offers are fetched from the network, cached in the shop repository
 * with their photos, types, properties and remainders, and kept in `offerList`.
 */
package com.braderel.pro.ui.shop.cart

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.other.DeliveryType
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.GetProductOffersResponse
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.DeliveryTypeStrToDeliveryTypeMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.toBoolean

import java.util.Objects

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

/**
 * The IO and UI dispatchers default to `Dispatchers.IO` and `Dispatchers.Main` and can be replaced
 * through the constructor, so every coroutine below runs on whatever is passed in.
 */
class CartPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val deliveryTypeMapper: DeliveryTypeStrToDeliveryTypeMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<CartView>() {

    /**
     * Built once from the tenant city list when the presenter is created; `checkIfAddressIsInCity`
     * asks it for the city containing a point.
     */
    private val detectCity = DetectCity(tenantRepository.getTenantCityList())
    /**
     * Stays true until `refreshState` computes it for the current address; `checkMinOrderSum`
     * blocks delivery when it is false.
     */
    var addressIsInCity = true
    /**
     * The lateinit fields are assigned only by `refreshState` when a temporary order exists, and
     * reading one earlier throws `UninitializedPropertyAccessException`.
     */
    lateinit var order: Order
    lateinit var tariff: Tariff
    lateinit var profile: Profile
    lateinit var currency: String
    /**
     * Assigned only when the cart has at least one item, so an empty cart leaves it unset.
     */
    lateinit var provider: Provider
    lateinit var currentAddress: Address
    var cartList: List<IHasId> = emptyList()
    /**
     * A null value is shown as a delivery cost of 0.0 by `checkCartPrice`.
     */
    var summaryCost: Double? = null
    /**
     * Replaced as a whole on the UI dispatcher after offers load, and the view always receives a
     * `toList()` snapshot rather than this list.
     */
    var offerList: MutableList<IHasId> = mutableListOf()

    fun init() {
        offerList.clear()
        // Clearing the list first means that with no temporary order `refreshState` leaves it
        // empty, and `init` takes the empty-cart branch.
        cartList = emptyList()
        refreshState()
        // An empty cart has no provider, which the offers and the delivery types read.
        if (cartList.isEmpty()) {
            viewState.showButtonState("EMPTY_CART")
            return
        }
        // Offers load asynchronously, while the delivery type list below is built synchronously
        // from the cached provider address.
        productOffersRequest()
        viewState.initVars(getTypeList())
    }

    /**
     * Keeps the order's delivery type among those the provider address allows. For example, with
     * allowed types [A, B], a selection of C or null becomes A, and an empty allowed list changes
     * nothing.
     */
    private fun validateSelectedDeliveryType() {
        val selectedDeliveryType: String? = order.deliveryType
        val availableDeliveryTypes: List<String> = shopRepository.getProviderAddressAvailableDeliveryTypeList(
            provider.providerId,
            order.providerAddressId
        )
        if (availableDeliveryTypes.isNotEmpty()) {
            if (selectedDeliveryType == null || !availableDeliveryTypes.contains(selectedDeliveryType)) {
                // `updateDeliveryType` assigns `order.deliveryType` inside a launched coroutine,
                // so the new value appears only after this method returns.
                updateDeliveryType(availableDeliveryTypes[0])
            }
        }
    }

    /**
     * The minimum comes from the delivery polygon containing `currentAddress` when its
     * `minDeliveryPrice` parses, and otherwise from the provider. For example, a polygon minimum
     * of "500" with a cart of 420 is not reached, which gives BLOCKED for delivery and IDLE for
     * any other type.
     */
    fun checkMinOrderSum() {
        val tariffId = tariff.tariffId
        // Throws if `order.deliveryType` is null, because `getSelectedDeliveryType` uses `!!`.
        val deliveryType = getSelectedDeliveryType()
        val providerAddressPolygon = shopRepository.getProviderAddressPolygon(provider.providerId, currentAddress)
        val polygonMinOrderSum = providerAddressPolygon?.minDeliveryPrice?.toDoubleOrNull()
        val minOrderSum = polygonMinOrderSum ?: provider.minOrderSum.toDouble()
        val isMinOrderReached = minOrderSum <= getCartSummaryCost(tariffId)
        // An empty cart wins over everything else, non-delivery types ignore the minimum and the
        // city check, and delivery needs both of them.
        val state = when {
            cartList.isEmpty() -> "EMPTY_CART"
            deliveryType != DeliveryType.DELIVERY || (isMinOrderReached && addressIsInCity) -> "IDLE"
            else -> "BLOCKED"
        }
        viewState.configDeliveryTypeAdapter(isMinOrderReached, minOrderSum, addressIsInCity, getCartSummaryCost(tariffId), state)
    }

    /**
     * The cart total and the delivery cost are rounded separately before the view formats them
     * with the profile currency symbol.
     */
    fun checkCartPrice() {
        val currencySymbol = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)
        val cartPrice = RoundUtils.roundPrice(getCartSummaryCost(tariff.tariffId))
        val deliveryCost = RoundUtils.roundPrice(summaryCost ?: 0.0)
        viewState.showCartPrice(cartPrice, deliveryCost, currencySymbol)
    }

    /**
     * Does nothing when there is no temporary order, so the fields keep their previous values.
     */
    fun refreshState() {
        orderRepository.getTempOrder()?.also { order ->
            this.order = order

            profile = profileRepository.getProfile()
            currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)

            val tariffId = order.tariffId
            // Throws a `NullPointerException` with this message if the order's tariff is not
            // cached.
            tariff = Objects.requireNonNull<Tariff>(tenantRepository.getTariff(tariffId), "Order tariff is null")
            cartList = getCartList(tariff.tariffId).toMutableList()

            if (cartList.isNotEmpty()) {
                // The provider is read from the first cart item only, and that item is cast to
                // `CartItem`.
                val providerId = (cartList[0] as CartItem).providerId
                provider = Objects.requireNonNull<Provider>(shopRepository.getProvider(providerId!!))
            } else {
                viewState.showEmptyState()
            }

            // Throws if the order has no addresses, since element 0 is read without a check.
            currentAddress = orderRepository.getAddresses(order.id)[0] as Address
            addressIsInCity = checkIfAddressIsInCity(currentAddress.location)
            // Validation reads `provider`, which is set only for a non-empty cart.
            if (cartList.isNotEmpty()) validateSelectedDeliveryType()
        }
    }

    /**
     * Also replaces the cached `profile` as a side effect.
     */
    fun isProfileAuthorized(): Boolean {
        profile = profileRepository.getProfile()
        return profile.authorized
    }

    fun refreshProfile() {
        profile = profileRepository.getProfile()
    }

    /**
     * Throws on the caller's thread before launching when the order has no provider address.
     * Inside the coroutine, a Warning is only logged to Crashlytics and an Error is printed and
     * recorded, and in both cases `offerList` stays unchanged.
     */
    private fun productOffersRequest() {
        val addressId = order.providerAddressId ?: throw IllegalArgumentException("Wrong address id")

        presenterScope.launch(IO) {
            when (val request = shopRepository.getProductOffersRequest(profile, provider.providerId, addressId)) {
                is RequestResult.Success -> {

                    val offersRaw = productItemToProductMapper.responseToCachedList((request.data as GetProductOffersResponse).result?.items.orEmpty())
                    val newOffers = mutableListOf<IHasId>()

                    if (offersRaw.isNotEmpty()) {
                        for (product in offersRaw) {
                            // Offers are marked with the "offer" view type and tied to the current
                            // provider before they are cached.
                            product.productViewType = "offer"
                            product.providerId = provider.providerId

                            val photos = mutableListOf<ProductPhoto>()
                            // Old images are deleted before the new ones are upserted, so photos
                            // from an earlier load do not remain. Each photo's `sort` is its index
                            // in `images`, and the first photo becomes the product's main photo.
                            shopRepository.deleteProductImages(product)

                            product.images.forEachIndexed { index, url ->
                                val photo = ProductPhoto(product.productId, product.sectionId!!, url)
                                photo.sort = index
                                photos.add(photo)
                                shopRepository.upsertProductImage(product, photo)
                            }

                            if (photos.isNotEmpty()) {
                                product.photo = photos[0].url
                            }

                            // The check runs before `upsertProduct`, so only products already
                            // cached take the count from the cart for the current tariff.
                            if (shopRepository.getProduct(product.productId) != null) {
                                product.count = shopRepository.getCartItemCount(product.productId, tariff.tariffId)
                            }

                            shopRepository.upsertProduct(product)

                            for (type in product.typesList) {
                                shopRepository.upsertProductType(type)
                            }

                            for (prop in product.propertyList) {
                                shopRepository.insertProductProperty(prop)
                            }

                            for (remainder in product.remaindersList) {
                                shopRepository.upsertProductRemainders(remainder)
                            }

                            newOffers.add(product)
                        }
                    }

                    // An empty result still clears `offerList` and shows an empty offer list.
                    withContext(UI) {
                        offerList.clear()
                        offerList.addAll(newOffers)
                        viewState.showProductOfferList(offerList.toList())
                    }
                }

                is RequestResult.Warning -> FirebaseCrashlytics.getInstance().log(request.info)

                is RequestResult.Error -> {
                    request.throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(request.throwable)
                }
            }
        }
    }

    /**
     * Builds the item with quantity 0 so the stock check compares 0 against the remainder. Only
     * when stock allows is the quantity set to 1, the product type upserted for later price
     * lookups, and the item inserted. If stock does not allow it, nothing is saved and the view is
     * not updated.
     */
    fun insertCartItemFromCatalog(product: Product) {
        presenterScope.launch(IO) {
            val item = CartItem().apply {
                productName = product.name
                productId = product.productId
                providerId = product.providerId
                sort = 0
                typeId = product.typeId!!
                typeName = product.typeName
                tariffId = tariff.tariffId
                sectionId = product.sectionId!!
                quantity = 0
                price = product.typeCost ?: "0.00"
                priceWithDiscount = RoundUtils.formatPrice(product.typeCostDiscount?.toDoubleOrNull(), true)
                additiveCost = "0.00"
                additiveIds = ""
            }

            if (isRemaindersAvailable(item, true)) {
                item.quantity = 1

                val newProductType = ProductType(item.typeId, item.typeName ?: "", item.price, item.priceWithDiscount, product.typeDescription ?: "").also {
                    it.productId = product.productId
                }

                shopRepository.upsertProductType(newProductType)

                // The view is refreshed only when the insert returns a positive value.
                if (shopRepository.insertCartItem(item) > 0) {
                    withContext(UI) { updateAfterOfferAdded() }
                }
            }
        }
    }

    /**
     * Reloads the cart list in the view and sends it a fresh snapshot of the offers.
     */
    fun updateAfterOfferAdded() {
        viewState.updateProductList()
        viewState.showProductOfferList(offerList.toList())
    }

    /**
     * Maps the allowed delivery type strings to `DeliveryType` and flags the one whose string
     * matches the order. For example, if the order holds B's string, [A, B] yields [(false, A),
     * (true, B)].
     */
    fun getTypeList(): List<Pair<Boolean, DeliveryType>> {
        val availableTypes = shopRepository.getProviderAddressAvailableDeliveryTypeList(provider.providerId, order.providerAddressId)
        return deliveryTypeMapper.responseToCachedList(availableTypes).map { type -> Pair(BusinessUtils.getDeliveryTypeString(type) == order.deliveryType, type) }
    }

    fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        // A null city means the point lies outside every tenant city.
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    private fun getSelectedDeliveryType() = deliveryTypeMapper.responseToCached(order.deliveryType!!)

    /**
     * Decreases are always allowed. An increase is allowed while the quantity is below the stock
     * count: quantity 2 with count 3 passes, and quantity 3 does not. A missing remainder record
     * or a null provider address id also allows it.
     */
    fun isRemaindersAvailable(cartItem: CartItem, isPositiveShift: Boolean): Boolean {
        if (isPositiveShift) {
            val providerAddressId = order.providerAddressId
            if (providerAddressId != null) {
                val remainders = shopRepository.getProductRemainders(cartItem.productId, providerAddressId, cartItem.typeId)
                return remainders?.let { cartItem.quantity < it.count } ?: true
            }
            Timber.e("Provider address id is null")
        }
        return true
    }

    /**
     * Returns false when the order has no provider address.
     */
    fun isProductInStock(product: Product): Boolean {
        val providerAddressId = order.providerAddressId ?: return false
        return shopRepository.isProductOnStock(product.productId, providerAddressId)
    }

    /**
     * The promo is persisted first and then copied to the in-memory order, both on the IO
     * dispatcher.
     */
    fun setOrderPromo(promo: String) {
        presenterScope.launch(IO) {
            orderRepository.setOrderPromo(order.id, promo)
            order.promo = promo
        }
    }

    /**
     * Edits the item re-read from the repository that matches both product and type. The cast
     * throws inside the coroutine if no item matches.
     */
    fun updateQuantity(cartItem: CartItem, isPositiveShift: Boolean): Boolean {
        val quantityShift = if (isPositiveShift) 1 else -1

        if (isRemaindersAvailable(cartItem, isPositiveShift)) {
            presenterScope.launch(IO) {
                val cartList = shopRepository.getCartListAsync(tariff.tariffId)
                val item = cartList.find { it.productId == cartItem.productId && it.typeId == cartItem.typeId } as CartItem

                // Cutlery keeps its stored price, while other items get their price and discounted
                // price refreshed from the cached product type.
                if (item.productId != "cutlery") {
                    val type = shopRepository.getProductTypeAsync(item.productId, item.typeId)

                    if (type != null) {
                        item.price = RoundUtils.formatPrice(type.cost.toDoubleOrNull(), false) ?: "0.00"
                        item.priceWithDiscount = RoundUtils.formatPrice(type.costWithDiscount?.toDoubleOrNull(), true)
                    } else {
                        Timber.e("Type is null")
                    }
                }

                item.quantity += quantityShift
                shopRepository.updateCartItemAsync(item)

                // The item was changed in place inside `cartList`, so the list shown already
                // carries the new quantity.
                withContext(UI) { viewState.showUpdatedCart(cartList) }
            }
        }

        // The check runs again on the caller's `cartItem` and tells the caller whether the change
        // was allowed.
        return isRemaindersAvailable(cartItem, isPositiveShift)
    }

    /**
     * After the count changes, a cart that is empty or holds only cutlery is deleted for the
     * current tariff. The view still receives the list read before that deletion.
     */
    fun onUpdatedProduct(product: Product, count: Int) {
        presenterScope.launch(IO) {
            setProductCount(product, count)

            val list = shopRepository.getCartListAsync(tariff.tariffId)

            if (list.isEmpty() || list.size == 1 && list[0].productId == "cutlery") {
                shopRepository.deleteCartListAsync(tariff.tariffId)
            }

            withContext(UI) { viewState.showUpdatedCart(list) }
        }
    }

    /**
     * A delete count of 0 is only logged, and the cart is then shown as the database holds it. A
     * remaining list of only cutlery, or of nothing, clears the cart and switches the view to its
     * empty state.
     */
    fun deleteCartItem(cartItem: CartItem) {
        presenterScope.launch(IO) {
            val deletedItems = shopRepository.deleteCartItemAsync(cartItem.id)

            if (!deletedItems.toInt().toBoolean()) {
                Timber.e("Cannot delete '${cartItem.productName}', show cart from database")
            }

            val list = shopRepository.getCartListAsync(tariff.tariffId)

            if (list.isEmpty() || list.size == 1 && list[0].productId == "cutlery") {
                shopRepository.deleteCartListAsync(tariff.tariffId)
                withContext(UI) {
                    viewState.showFragmentState(true)
                    viewState.showButtonState("EMPTY_CART")
                }
            } else {
                withContext(UI) {
                    viewState.showUpdatedCart(list)
                }
            }
        }
    }

    /**
     * Stores the type's string form. The public overload below converts a `DeliveryType` into that
     * string.
     */
    private fun updateDeliveryType(type: String) {
        presenterScope.launch(IO) {
            orderRepository.setOrderDeliveryType(order.id, type)
            order.deliveryType = type
        }
    }

    /**
     * Products without a provider are skipped with a log entry, so their count is left unchanged.
     */
    private suspend fun setProductCount(product: Product, count: Int) {
        val providerId = product.providerId
        if (providerId == null) {
            Timber.e("Cannot set product count, provider is null")
            return
        }
        shopRepository.setProductCount(product.productId, providerId, count)
    }

    fun updateDeliveryType(type: DeliveryType) {
        updateDeliveryType(BusinessUtils.getDeliveryTypeString(type))
    }

    /**
     * The view shows the new cost at once, while persisting it and updating `order` happen later
     * on the IO dispatcher.
     */
    fun updateDeliveryCost(cost: Double) {
        presenterScope.launch(IO) {
            orderRepository.setOrderDeliveryCost(order.id, cost)
            order.deliveryCost = cost
        }
        viewState.showDeliveryCost(cost)
    }

    /**
     * Runs on the caller's thread, unlike the coroutine-based deletions above.
     */
    fun clearCartList() {
        shopRepository.deleteCartList(tariff.tariffId)
    }

    fun getCartList(tariffId: String) = shopRepository.getCartList(tariffId)

    fun getCartItem(productId: String, tariffId: String) = shopRepository.getCartItem(productId, tariffId)

    fun getProduct(productId: String) = shopRepository.getProduct(productId)

    /**
     * Joins the names of the listed type ids with ", ". A missing type adds an empty name but
     * keeps its separator, so ids [a, b] with b missing give "NameA, ".
     */
    fun getProductTypeName(productId: String, typeIdArr: String): String {
        val typeIds = CollectionHelper.convertStringToList(typeIdArr)
        return typeIds.withIndex().joinToString(separator = "") {
            (getProductType(productId, it.value)?.name ?: "") + if (it.index < typeIds.size - 1) ", " else ""
        }
    }

    fun getProductType(productId: String, typeId: String) = shopRepository.getProductType(productId, typeId)

    /**
     * Resolves the cart item's additive ids to cached additives and skips ids that are not found.
     * With no cart item, the result is empty.
     */
    private fun getCheckedAdditive(productId: String, tariffId: String, sectionId: String): List<Additive> {

        val additiveList = mutableListOf<Additive>()

        getCartItem(productId, tariffId)?.let {
            val addIds = CollectionHelper.convertStringToList(it.additiveIds)
            if (addIds.isNotEmpty()) {
                for (additiveId in addIds) {
                    val additive = shopRepository.getProductAdditive(productId, sectionId, additiveId) ?: continue
                    additiveList.add(additive)
                }
            }
        }

        return additiveList
    }

    /**
     * Costs that do not parse count as 0.0, so additive costs "50" and "x" sum to 50.0. An id
     * listed twice is counted twice.
     */
    fun getCheckedAdditiveCost(productId: String, tariffId: String, sectionId: String) =
        getCheckedAdditive(productId, tariffId, sectionId).sumOf { it.cost.toDoubleOrNull() ?: 0.0 }

    /**
     * An additive id listed more than once in the cart item gives a single name here.
     */
    fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): List<String> {
        val names = mutableListOf<String>()
        val usedIds = mutableListOf<String>()
        val cartItem = getCartItem(productId, tariffId)

        for (additive in getCheckedAdditive(productId, tariffId, sectionId)) {
            if (cartItem?.let { CollectionHelper.convertStringToList(it.additiveIds).contains(additive.additiveId) } == true) {
                if (!usedIds.contains(additive.additiveId)) {
                    names.add(additive.name)
                    usedIds.add(additive.additiveId)
                }
            }
        }

        return names
    }

    private fun getCartSummaryCost(tariffId: String) = shopRepository.getCartSummaryCost(tariffId)

    /**
     * Cutlery is stored as a cart item whose product id is "cutlery".
     */
    fun findCutlery(tariffId: String) = shopRepository.getCartItem("cutlery", tariffId)

    /**
     * Creates cutlery only when the current tariff has none, and returns true in both cases.
     */
    fun createCutlery(name: String): Boolean {
        if (getCartItem("cutlery", tariff.tariffId) == null) {
            shopRepository.createCutlery(tariff.tariffId, name)
        }
        return true
    }

}
