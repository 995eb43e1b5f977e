package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.polygon.PolygonUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

class MainProviderPresenter(
    internal val context: Context,
    internal val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    internal val preferencesHelper: PreferencesHelper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val IO: CoroutineDispatcher,
    private val UI: CoroutineDispatcher
) : MvpPresenter<MainProviderView>() {

    private var cityIdWasChanged = false

    lateinit var profile: Profile

    var providerId: String? = null
    var tariffId: String? = null
    lateinit var productList: List<IHasId>
        private set

    lateinit var order: Order

    private lateinit var detectCity: DetectCity

    var isAllowDelivery = false

    lateinit var cartList: List<CartItem>
        private set

    fun setAddress(address: BaseAddress, deliveryType: String, shouldUpdateCatalog: Boolean) {
        // Reading a lateinit profile before it is set would throw, so the default city is saved
        // only once it is loaded.
        if (this::profile.isInitialized && !cityIdWasChanged) {
            preferencesHelper.saveText("PREF_DEFAULT_CITY_ID", profile.cityId)
        }
        preferencesHelper.saveText("PREF_DEFAULT_LAT", address.lat.toString())
        preferencesHelper.saveText("PREF_DEFAULT_LON", address.lon.toString())
        preferencesHelper.saveText("PREF_DEFAULT_ADDRESS_LABEL", address.label)
        preferencesHelper.setPref("PREF_DEFAULT_ADDRESS_IS_FILLED", true)
        // Provider ids are cleared for non-provider addresses, so a stale provider address is not
        // restored as the default.
        if (address is ProviderAddress) {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", providerId)
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", address.addressId)
        } else {
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ID", "")
            preferencesHelper.saveText("PREF_DEFAULT_PROVIDER_ADDRESS_ID", "")
        }

        // Runs on IO and requires order to be initialized. A missing order throws inside the
        // coroutine rather than here.
        presenterScope.launch(IO) {
            order.deliveryType = deliveryType

            // A local copy allows the smart cast to non-null and keeps this run unaffected if the
            // property changes meanwhile.
            val providerId = providerId
            var randomAddress : BaseAddress?
            if (address is ProviderAddress) {
                //Если это адрес провайдера, то получим нужные столбцы заказа и создадим на его основе обычный адрес
                randomAddress = address
                order.providerAddressId = address.addressId
                val newAddress = providerAddressToAddressMapper.responseToCached(address)
                newAddress.orderId = order.id
                newAddress.position = 0
                // The order keeps one address at position 0. Any existing first address is deleted
                // before the new one is inserted.
                if (orderRepository.getAddresses(order.id).isNotEmpty()) {
                    val oldAddress = orderRepository.getFirstAddress(order.id)
                    oldAddress?.let { orderRepository.deleteAddress(it) }
                }
                orderRepository.insertAddress(newAddress)
                setSelectedAddress(address)
                if (!address.isAddressEnabled) {
                    address.let {
                        withContext(UI) {
                            showDisabledAddress(this@MainProviderPresenter, it)
                        }
                    }
                }
            } else if (address is Address) {
                //Если это обычный адрес, то при необходимости подберем ближайший адрес провайдера
                randomAddress = address
                // A nearest provider address is substituted only when delivery is not allowed, a
                // provider is known and none of that provider's addresses has a polygon. Otherwise
                // the user's own address replaces the order's first address.
                if (!(isAllowDelivery || providerId == null || checkIfProviderAddressesHasPolygons(providerId))) {
                    val providerAddress = getNearestAddress(providerId, address)
                    if (providerAddress != null) {
                        randomAddress = providerAddress
                        order.providerAddressId = providerAddress.addressId
                        setSelectedAddress(providerAddress)
                    }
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

                    if (orderRepository.getAddresses(order.id).isNotEmpty()) {
                        val oldAddress = orderRepository.getFirstAddress(order.id)
                        oldAddress?.let { orderRepository.deleteAddress(it) }
                    }
                    orderRepository.insertAddress(address)
                    setSelectedAddress(address)
                }
            } else {
                randomAddress = null
            }

            //Обновляем заказ в любом случае
            updateOrder(order)

            //Теперь проверим, есть ли какие-то изменения в товарах в корзине
            val cartList = shopRepository.getCartList(order.tariffId)
            //Проверим, нужно ли будет что-то делать с количеством товаров в карточках
            if (shouldUpdateCatalog) {
                // A local copy allows the smart cast. Stock can only be checked against a known
                // provider address.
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
                            // The quantity is clamped down to the stock left, for example 5 in the
                            // cart with 3 remaining becomes 3. The price is refreshed from the
                            // product type, except for "cutlery" items.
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
                    // productList must be initialized when the catalog is updated with a non-empty
                    // cart. Products missing from the repository, or seen with no tariffId, are
                    // skipped.
                    for (product in productList) {
                        if (product is Product) {
                            val product1 = shopRepository.getProduct(product.productId)
                            if (product1 == null) {
                                Timber.e("Cannot find product")
                            }
                            product1 ?: continue

                            val tariffId = tariffId ?: continue
                            product.count = shopRepository.getCartItemCount(product.productId, tariffId)
                            // View callbacks must run on the UI dispatcher.
                            withContext(UI) {
                                updateProductInCart(this@MainProviderPresenter, product)
                            }
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().log("On setting provider address id is null")
                }
            }
            // Always called. It receives the chosen provider address, the given address, or null
            // for other address types.
            withContext(UI) {
                finishSetAddress(randomAddress, this@MainProviderPresenter, deliveryType)
            }
        }
    }


    /**
     * Returns the provider address id for the order. It returns null when no provider is set or
     * the address type is unknown.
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
                    // A polygon match whose polygons do not contain the location is still returned
                    // for pickup. For "delivery" it is dropped and null is returned.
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

    /**
     * detectCity must be initialized before this is called. A non-null city means the point lies
     * inside a known city.
     */
    private fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    private fun checkIfProviderAddressesEnabled(addressId: String): Boolean {
        return shopRepository.isProviderAddressesEnabled(addressId)
    }

    private fun checkIfProviderAddressesHasPolygons(providerId: String): Boolean {
        return shopRepository.isProviderAddressesHasAnyPolygon(shopRepository.getProviderAddressList(providerId))
    }

    private fun checkIfProviderAddressPolygonsContainsSelectedLocation(
        providerAddressId: String,
        selectedAddress: Address
    ): Boolean {
        val providerAddressPolygonList = shopRepository.getProviderAddressPolygonList(providerAddressId)
        // Returns true as soon as any polygon of the provider address contains the location, and
        // false when it has no polygons.
        for (polygon in providerAddressPolygonList) {
            val point = com.braderel.pro.util.polygon.Point.fromLatLng(selectedAddress.location)
            val isInPolygon = PolygonUtils.isLocationExistInPolygon(point, polygon.polygon)
            if (isInPolygon) {
                return true
            }
        }
        return false
    }

}
