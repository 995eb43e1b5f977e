package com.braderel.pro.ui.main.provider

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.util.RoundUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

// Cart, product-stock and order/address handling: loads the active or
// temporary order, applies its tariff, resolves the delivery address and
// keeps the cart in step with the catalogue.
class MainProviderPresenter(
    internal val context: Context,
    private val profileRepository: ProfileRepository,
    internal val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val IO: CoroutineDispatcher,
    private val UI: CoroutineDispatcher
) : MvpPresenter<MainProviderView>() {

    companion object {
        const val STATUS_NEW = "new"
        const val STATUS_HOLD = "hold"

        const val ORDER_TAXI = "TAXI"
        const val ORDER_SHOP = "SHOP"
        const val ORDER_TAXI_OFFERED = "TAXI_OFFERED"
    }

    /**
     * Methods that read order throw until it has been assigned.
     */
    lateinit var order: Order
    lateinit var profile: Profile

    private var tariff: Tariff? = null
    private var tariffId: String? = null

    private lateinit var cartList: MutableList<CartItem>

    fun resumeScreenSession(shouldCheckActiveOrder: Boolean) {
        presenterScope.launch(IO) {
            val tempProfile = profileRepository.getProfileAsync()
            // The city-change flag is raised only when a profile was already loaded, so the first
            // resume never sets it.
            if (this@MainProviderPresenter::profile.isInitialized && tempProfile.cityId != profile.cityId) {
                setCityIdWasChanged(true)
            }
            profile = tempProfile
            // This must finish before the UI step, which reads the selected address it sets.
            checkOrderAndAddress(shouldCheckActiveOrder)
            withContext(UI) {
                val address: BaseAddress? = getSelectedAddress()
                if (address == null) {
                    viewState.showErrorMessage(R.string.error)
                    return@withContext
                }
                viewState.showCurrentAddress(address)
            }
        }
    }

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

    private fun findCartItem(productId: String): CartItem? {
        // Items are looked up under the current order's tariff, so the order must already be
        // assigned.
        return shopRepository.getCartItem(productId, order.tariffId)
    }

    fun refreshCartList() {
        // Does nothing until a tariff id has been set.
        tariffId?.let { setCartList(shopRepository.getCartList(it).toMutableList()) }
    }

    fun getSectionByName(name: String): Section? = shopRepository.getSectionByName(name)

    fun getSection(sectionId: String): Section? {
        return shopRepository.getSection(sectionId)
    }

    fun clearCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }

    fun insertCartItemFromCatalog(product: Product) {
        var cartItem = CartItem()
        product.run {
            cartItem.productName = this.name
            cartItem.productId = productId
            cartItem.providerId = providerId
            cartItem.sort = 0
            cartItem.typeId = typeId!!
            cartItem.typeName = typeName
            cartItem.tariffId = getTariffId()
            cartItem.sectionId = sectionId!!
            cartItem.quantity = 0
            cartItem.price = RoundUtils.formatPrice(typeCost?.toDoubleOrNull())
            cartItem.priceWithDiscount =
                RoundUtils.formatPrice(typeCostDiscount?.toDoubleOrNull(), true)
            cartItem.additiveCost = "0.00"
            cartItem.additiveIds = ""
        }
        // The new item still has quantity 0 here, so this passes whenever any remainder exists or
        // no remainder record is kept.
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
            // The stored count is read before the insert below, hence the +1.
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
     * Only increments are checked; a decrement always passes. A missing remainder record, or a
     * missing provider address (logged), also counts as available.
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
                    // One more unit fits only while the cart quantity is below the stock count:
                    // with 3 in stock, quantity 2 passes and quantity 3 is refused.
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

    fun isRemaindersAvailable(product: Product): Boolean {
        // An item already in the cart is checked against remainders; otherwise only stock at the
        // provider address decides.
        findCartItem(product.productId)?.run { return isRemaindersAvailable(this, true) }
            ?: return isProductInStock(product)
    }

    fun isProductInStock(product: Product): Boolean {
        order.providerAddressId?.let {
            return shopRepository.isProductOnStock(product.productId, it)
        }
        // Without a provider address, no product counts as in stock.
        return false
    }

    fun getProductCount(productId: String): Int {
        return shopRepository.getProductCount(productId)
    }

    fun updateOrderProviderAddressId(addressId: String?) {
        // The stored order is updated first, then the in-memory copy.
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.providerAddressId = addressId
    }

    fun updateSectionCheck(section: Section) {
        shopRepository.setSectionChecked(section.sectionId, section.isChecked)
    }

    fun updateQuantity(product: Product, isPositiveShift: Boolean) {
        findCartItem(product.productId)?.let {
            val value = if (isPositiveShift) 1 else -1
            if (isRemaindersAvailable(it, isPositiveShift)) {
                // The cutlery item keeps its stored prices; other items are repriced from their
                // product type on every change.
                if (it.productId != "cutlery") {
                    getProductType(it.productId, it.typeId)?.run {
                        it.price = shopRepository.getTypeCostRounded(this)
                        it.priceWithDiscount =
                            RoundUtils.formatPrice(costWithDiscount?.toDoubleOrNull(), true)
                    }
                }

                // The count is read before updateCartItem persists the change, so value is added
                // by hand: 2 stored plus a decrement shows 1.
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

    fun getCartItem(cartItem: CartItem): CartItem? {
        cartItem.tariffId?.let {
            return shopRepository.getCartItem(cartItem.productId, it, cartItem.typeId)
        }
        return null
    }

    fun findCutlery(tariffId: String): CartItem? {
        return shopRepository.getCartItem("cutlery", tariffId)
    }

    private suspend fun checkOrderAndAddress(withActiveOrder: Boolean) {
        val activeOrder: Order? = orderRepository.getActiveOrderAsync()
        val tempOrder: Order? = orderRepository.getTempOrderAsync()
        // The active order wins only when the caller asks for it; otherwise the temporary order is
        // used even if an active one exists.
        if (activeOrder != null && withActiveOrder) {
            val lastAction: String? = when {
                activeOrder.orderType == ORDER_TAXI_OFFERED && activeOrder.status == STATUS_NEW ->
                    ORDER_TAXI_OFFERED
                activeOrder.orderType == ORDER_SHOP -> ORDER_SHOP
                else -> ORDER_TAXI
            }
            order = activeOrder
            withContext(UI) {
                viewState.showWaitingForCourier()
                viewState.showCurrentAddress(orderRepository.getFirstAddress(activeOrder.id))

                // Only the in-memory order is put on hold here before the offer is shown for
                // confirmation.
                if (lastAction == ORDER_TAXI_OFFERED && order.deliveryType == "selfDelivery") {
                    order.status = STATUS_HOLD
                    viewState.showRideOfferConfirmation(activeOrder)
                }
            }
            // Returning here skips tariff and address resolution for the temporary order.
            return
        }
        if (tempOrder == null) {
            prepareTempOrder()
            return
        }
        order = tempOrder
        if (tempOrder.tariffId.isNotEmpty()) {
            val tariff: Tariff? = tenantRepository.getTariffAsync(tempOrder.tariffId)
            tariff?.run {
                setTariff(this)
                setTariffId(tariffId)
                // A provider id of "0" is passed on as null.
                setProviderId(providerId.takeIf { it != "0" })
            }
        }

        val address: BaseAddress?
        val providerAddressId: String? = tempOrder.providerAddressId
        // A missing delivery type is treated as delivery.
        val deliveryType: String = tempOrder.deliveryType ?: "delivery"
        val addresses: List<BaseAddress>? = orderRepository.getAddressesAsync(tempOrder.id)
        // A null list stops here, before any address is selected.
        if (addresses == null) {
            Timber.e("Addresses by order is null!")
            return
        }
        // Delivery, or an order without a provider address, uses the order's first address; pickup
        // uses the provider's address.
        address = if (deliveryType == "delivery" || providerAddressId == null) {
            orderRepository.getFirstAddressAsync(tempOrder.id)
        } else {
            shopRepository.getProviderAddressAsync(providerAddressId)
        }
        setSelectedAddress(address)
        getSelectedAddress()?.let {
            setAddress(
                it,
                deliveryType,
                !checkRemaindersAvailable(getNewAddressId(it, deliveryType))
            )
        }
    }

}
