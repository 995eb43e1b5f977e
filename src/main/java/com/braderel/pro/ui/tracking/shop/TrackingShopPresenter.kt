/*
 * Presents a shop order's tracking screen: init loads the profile, city, cached order and currency
 * and sets up the map and contact button, then handleOrder turns each server OrderInfo into a
 * cached Order, stores it through updateOrder, and on the main thread sends map visibility, car,
 * rating, tracking details and cart totals to the view. The order field is shared state, replaced
 * in init and after every stored update, and city must be set by init before cityContact is read.
 * Courier tracking is shown only when its preference is enabled and the order status is not in the
 * finished set.
 */
package com.braderel.pro.ui.tracking.shop

import android.content.Context
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.AddressItemToAddressMapper
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.data.storage.mappers.shop.CartResponseItemToCartItemMapper
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class TrackingShopPresenter(
    private val context: Context,
    val preferencesHelper: PreferencesHelper,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val orderInfoToOrderMapper: OrderInfoToOrderMapper,
    private val addressItemToAddressMapper: AddressItemToAddressMapper,
    private val cartResponseItemToCartItemMapper: CartResponseItemToCartItemMapper,
    private val IO: CoroutineDispatcher = Dispatchers.Default,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<TrackingShopView>() {

    /**
     * Currency symbol for the profile's balance currency, set in init, so reading it before init
     * throws.
     */
    lateinit var currency: String

    lateinit var profile: Profile

    /**
     * Recomputed on every read from the current city, and a null city passes a null id to the
     * repository.
     */
    val cityContact: List<CityContact>
        get() = tenantRepository.getCityContacts(city?.cityId)

    var city: City? = null

    var order: Order? = null

    /**
     * Falls back to an empty Order when none is cached for orderId, so order is never null after
     * this runs.
     */
    fun init(orderId: String) {
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)
        order = orderRepository.getOrder(orderId) ?: Order()
        currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)
        val item = orderRepository.getOrder(orderId) ?: Order()
        // Tracking is judged from the order loaded above, before order is reassigned to item
        // below.
        val isTracking =
            preferencesHelper.isPrefEnabled("PREF_SHOW_COURIER_ON_THE_MAP") && !BusinessConstants.STATUSES_FINISHED.contains(
                order?.status
            )
        viewState.configMap(profile.map, isTracking)
        order = item
        // The contact button appears only when the city has contacts and the SHOW_CALL_BUTTON
        // setting reads exactly "0".
        viewState.showContactButton(cityContact.isNotEmpty() && preferencesHelper.getText("SHOW_CALL_BUTTON") == "0")
    }

    fun handleOrder(orderInfo: OrderInfo) {
        val order = orderInfoToOrderMapper.responseToCached(orderInfo)

        // The async block is awaited at once, so the order is stored and showOrder reaches the
        // view before the tracking and cart data.
        presenterScope.launch(Dispatchers.IO) {
            async {
                updateOrder(order)
            }.await()


            withContext(Dispatchers.Main) {
                val isTracking =
                    preferencesHelper.isPrefEnabled("PREF_SHOW_COURIER_ON_THE_MAP") && !BusinessConstants.STATUSES_FINISHED.contains(
                        order.status
                    )
                viewState.showMap(isTracking)
                viewState.showCar(order.carObject)

                // Everything below needs the cart, so without one only map and car are updated;
                // inside, order names the cart, not the mapped Order.
                orderInfo.cart?.let { order ->
                    val time =
                        if (order.timeToOrder != null) order.timeToOrder.date + " " + order.timeToOrder.value else
                            if (orderInfo.statusGroup == "car_assigned") {
                                // A car_assigned order with no cart delivery time shows no time.
                                null
                            } else {
                                // Otherwise orderTime is read as Unix seconds, e.g. 1700000000
                                // becomes 1700000000000 ms, then formatted with day, month name
                                // and hour:minute in the device locale.
                                SimpleDateFormat(
                                    "dd MMMM, HH:mm",
                                    Locale.getDefault()
                                ).format(
                                    Date(orderInfo.orderTime.toLong() * 1000)
                                )
                            }
                    // A client phone gets a leading plus sign, and a missing client or phone gives
                    // an empty string.
                    val phone = orderInfo.client?.phone?.let { "+$it" } ?: ""

                    val isDelivery = order.deliveryType == "delivery"
                    // Uses the last address entry, and last() throws if the address list is empty.
                    val house = orderInfo.address.last().house
                        ?: ""
                    // For street Main and house 5 this gives "Main, 5", and an empty house leaves
                    // just the street.
                    val address =
                        orderInfo.address.last().street + if (house.isNotEmpty()) ", $house" else ""

                    val goods = ArrayList<Pair<String, String>>()
                    // Cutlery entries are left out, and each other item pairs its name with its
                    // first image or an empty string.
                    order.items.forEach { cartItem ->
                        if (cartItem.productName != "cutlery") {
                            val image = if (cartItem.images.isNotEmpty()) cartItem.images[0] else ""
                            goods.add(Pair(cartItem.productName.orEmpty(), image))
                        }
                    }

                    // A rating is offered only for completed or rejected orders.
                    if (orderInfo.statusGroup == "completed" || orderInfo.statusGroup == "rejected") {
                        viewState.showRating(orderInfo.rating, orderInfo.orderId.toString())
                    }
                    val items = addressItemToAddressMapper.responseToCachedList(orderInfo.address)
                    val payment = orderInfo.payment?.type ?: ""

                    viewState.showOrderTracking(
                        orderStatus = orderInfo.statusGroup,
                        orderTime = time,
                        phone = phone,
                        payment = payment,
                        isDelivery = isDelivery,
                        address = address,
                        imageList =  goods,
                        addressList = items
                    )

                    // Delivery cost defaults to 0.0 and summary cost to "0" when absent.
                    viewState.showCartData(
                        cartCost = RoundUtils.roundPrice(order.cost),
                        cartList = cartResponseItemToCartItemMapper.responseToCachedList(order.items),
                        tariffName = orderInfo.tariff?.name ?: "",
                        deliveryCost = (order.deliveryCost ?: 0.0).toString(),
                        deliveryType = orderInfo.cart?.deliveryType!!,
                        summaryCost = orderInfo.summaryCost ?: "0",
                        orderNumber = orderInfo.orderNumber ?: ""
                    )
                }
            }
        }
    }

    /**
     * A new record with id 0 takes the id of any cached order with the same orderId, so the update
     * targets that stored record.
     */
    suspend fun updateOrder(order: Order) {

        if (order.id == 0L) {

            val current = orderRepository.getOrderAsync(order.orderId)
            if (current != null) {

                order.id = current.id
            }
        }

        orderRepository.updateOrderAsync(order)

        // Replaces the shared order before the view is told about it.
        this.order = order

        withContext(UI) {

            viewState.showOrder(order)
        }
    }
}
