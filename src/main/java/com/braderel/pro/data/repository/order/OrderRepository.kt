/*
 * Declares the contract for orders together with their addresses, passengers and delivery time
 * intervals, in two groups marked Database and Network. Many database reads and writes come in
 * pairs: a suspend variant and a plain one with the same purpose, and sometimes a different return
 * type. Network calls report back in one of two ways: suspend methods return a RequestResult, and
 * the others return nothing and hand their outcome to a RequestCallbackListener. Stored orders are
 * keyed by a Long id, while network calls and a few lookups take the order id as a String.
 */
package com.braderel.pro.data.repository.order

import android.content.Context
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.order.PrepareOrderResponse
import com.braderel.pro.data.network.response.order.chat.OrderChatListResponse
import com.braderel.pro.data.network.response.order.chat.SendOrderChatMessageResponse
import com.braderel.pro.data.network.response.profile.UpdateProfileResponse
import com.braderel.pro.data.repository.BaseRepository
import java.io.File

interface OrderRepository: BaseRepository {
    /* Database */
    suspend fun insertOrderAsync(order: Order): Long
    /**
     * Returns a Long key for the inserted order. That is the same type the setters below take as
     * orderId.
     */
    fun insertOrder(order: Order): Long
    /**
     * The suspend variant returns an Int, but the plain updateOrder below returns nothing. A
     * caller that needs the Int result must use this one.
     */
    suspend fun updateOrderAsync(order: Order): Int
    fun updateOrder(order: Order)
    suspend fun getTempOrderAsync(): Order?
    fun getTempOrder(): Order?
    fun getTempOrderList(): List<Order>
    fun getActiveOrderList(): List<Order>
    /**
     * Overload that takes a profile, addresses, an offered price and a listener. It returns
     * nothing, so any outcome can reach the caller only through the listener.
     */
    fun updateOrder(
        profile: Profile,
        order: Order,
        addressList: List<Address>,
        offeredPrice: String?,
        listener: RequestCallbackListener
    )
    suspend fun getActiveOrderAsync(): Order?
    fun getActiveOrder(): Order?
    fun insertAddress(address: Address)
    suspend fun updateAddressList(addressList: List<Address>, orderId: Long)
    suspend fun getAddressesAsync(orderId: Long): List<Address>
    fun getAddresses(orderId: Long): List<Address>
    suspend fun getFirstAddressAsync(orderId: Long): Address?
    fun getFirstAddress(orderId: Long, position: Int? = null): Address?
    fun insertAddressI(address: Address): Long
    fun getLastAddress(orderId: Long): Address?
    fun getAddress(addressId: Long): Address?
    fun deleteAddress(address: Address)
    suspend fun deleteAddressList(orderId: Long)
    fun insertPassenger(passenger: Passenger)
    fun updatePassenger(passenger: Passenger)
    fun getPassenger(id: Long): Passenger?
    fun upsertPassenger(passenger: Passenger, orderId: Long)
    fun deletePassenger(passenger: Passenger)
    fun upsertOrder(order: Order)
    fun updateAddressField(addressId: Long, field: String, value: String)
    fun setOrderTime(orderId: Long, time: String)
    /**
     * A null tariff is allowed here. The other setters in this group take non-null values.
     */
    suspend fun setOrderTariff(orderId: Long, tariff: String?)
    /**
     * This is the only status setter keyed by a String order id, and it returns an Int. The
     * neighbouring setters take a Long and return nothing.
     */
    fun setOrderStatus(orderId: String, status: String): Int
    fun setOrderUUID(orderId: Long, uuid: String)
    fun setOrderNumber(orderId: Long, orderNumber: String)
    fun setOrderDeliveryType(orderId: Long, deliveryType: String)
    fun setOrderDeliveryCost(orderId: Long, cost: Double)
    fun setOrderBonus(orderId: Long, bonus: String)
    fun setOrderPromo(orderId: Long, promo: String)
    /**
     * The two overloads differ only in the argument type, Long? versus String?. A bare null
     * literal matches both, so the Kotlin compiler rejects a call like getOrderTimeInterval(null).
     * The null must be typed first, for example as null as Long?.
     */
    fun getOrderTimeInterval(id: Long?): OrderTimeInterval?
    fun getOrderTimeInterval(intervalId: String?): OrderTimeInterval?
    fun setOrderTimeInterval(orderId: Long, intervalId: String?)
    fun deleteOrderTimeInterval(orderId: Long)
    fun deleteOrderTimeInterval(timeInterval: OrderTimeInterval)
    fun insertOrderTimeInterval(timeInterval: OrderTimeInterval)
    fun setOrderMetaData(
        orderId: Long,
        orderIdReceived: String,
        orderNumber: String,
        orderType: String
    )
    /**
     * Takes two identifiers: the Long key of the stored order and orderIdReceived as a String.
     * setOrderMetaData takes the same pair along with the number and type.
     */
    fun setOrderId(orderId: Long, orderIdReceived: String)
    fun setOrderComment(orderId: Long, comment: String)
    fun setOrderProviderAddress(orderId: Long, addressId: String?)
    /**
     * Overloads getPassenger(id: Long) by argument type alone. A String selects this one, whose
     * parameter is named orderId.
     */
    fun getPassenger(orderId: String): Passenger?
    suspend fun updateOrderTariffData(
        orderId: Long,
        tariffId: String,
        tariffName: String,
        tariffType: String
    )
    fun deletePassenger(orderId: String)
    /**
     * Takes the whole Order rather than an id.
     */
    fun getSelectedProviderAddressId(order: Order): String?
    /**
     * Both return null when there is no order.
     */
    fun getOrder(orderId: String): Order?
    fun getOrder(orderId: Long): Order?

    suspend fun getOrderAsync(orderId: String): Order?

    fun clearObsoleteOrders()
    /* Network */
    fun checkRequiredOptions(options: List<TariffOption>?): List<String>
    fun costingOrderRequest(
        profile: Profile,
        order: Order,
        addressList: List<Address>,
        tariffList: List<Tariff>,
        listener: RequestCallbackListener
    )
    /**
     * Takes no arguments, so it cannot name one particular costing request.
     */
    fun cancelCostingOrderRequest()
    /**
     * Every argument after addressList is nullable and defaults to null, so callers pass only what
     * applies, usually by name. The listener-based getOrderPrice below has no defaults, adds
     * promoCode and lacks unitQuantity and offeredPrice.
     */
    suspend fun orderPriceRequest(
        context: Context,
        order: Order,
        timeInterval: OrderTimeInterval?,
        profile: Profile,
        addressList: List<Address>,
        passenger: Passenger? = null,
        cartList: List<CartItem>? = null,
        cartCost: String? = null,
        deliveryType: String? = null,
        addressId: String? = null,
        unitQuantity: String? = null,
        intercom: String? = null,
        offeredPrice: String? = null
    ): RequestResult<PrepareOrderResponse>
    /**
     * Like cancelCostingOrderRequest, it takes no argument identifying a request.
     */
    fun cancelOrderPriceRequest()
    /**
     * Keyed by a requestId string instead of an order id.
     */
    fun updateOrderResult(profile: Profile, requestId: String, listener: RequestCallbackListener)
    fun updateOrderOfferResponseResult(
        profile: Profile,
        requestId: String,
        listener: RequestCallbackListener
    )
    fun updateOrderOfferResponse(
        profile: Profile,
        status: String,
        orderId: String,
        responseUUID: String,
        listener: RequestCallbackListener
    )
    fun getOfferOrderResponses(
        context: Context,
        profile: Profile,
        orderId: String,
        listener: RequestCallbackListener
    )
    fun sendResponseOfOrderRequest(
        profile: Profile,
        grade: String,
        orderId: String,
        comment: String,
        listener: RequestCallbackListener
    )
    fun getOrderPrice(
        context: Context,
        order: Order,
        timeInterval: OrderTimeInterval?,
        profile: Profile,
        addressList: List<Address>,
        promoCode: String?,
        passenger: Passenger?,
        cartList: List<CartItem>?,
        cartCost: String?,
        deliveryType: String?,
        addressId: String?,
        intercom: String?,
        listener: RequestCallbackListener
    )
    /**
     * The result is delivered only through the listener.
     */
    fun createOrderRequest(
        context: Context,
        order: Order,
        timeInterval: OrderTimeInterval?,
        profile: Profile,
        tariff: Tariff,
        addressList: List<Address>,
        promoCode: String?,
        isPrepaymentRequired: Boolean,
        passenger: Passenger?,
        cartList: List<CartItem>?,
        cartCost: String?,
        deliveryType: String?,
        addressId: String?,
        unitQuantity: String?,
        intercom: String?,
        offeredPrice: String?,
        listener: RequestCallbackListener
    )
    /**
     * The defaulted isPeriodic comes before the required withRouteLine. To rely on its default, a
     * caller must pass withRouteLine and every later argument by name.
     */
    fun requestOrderInfo(
        profile: Profile,
        isPeriodic: Boolean = false,
        withRouteLine: Boolean,
        orderId: String,
        orderType: String,
        listener: RequestCallbackListener
    )
    fun sendTipForWorker(
        profile: Profile,
        orderId: String,
        type: String,
        value: String,
        listener: RequestCallbackListener
    )
    fun rejectOrder(
        profile: Profile,
        statusId: String,
        comment: String?,
        orderId: String,
        listener: RequestCallbackListener
    )
    /**
     * The page number is passed as a String.
     */
    suspend fun getOrderChatList(
        profile: Profile,
        page: String,
        orderId: String
    ): RequestResult<OrderChatListResponse>
    suspend fun sendOrderChatMessage(
        profile: Profile,
        orderId: String,
        text: String
    ): RequestResult<SendOrderChatMessageResponse>
    /**
     * endDate comes before startDate in the parameter list, so positional calls must keep that
     * order.
     */
    fun getOrderList(
        context: Context,
        profile: Profile,
        endDate: Long,
        page: Int,
        pageSize: Int,
        startDate: Long,
        statusGroup: String,
        listener: RequestCallbackListener
    )
    /**
     * This suspend overload returns a RequestResult. The overload below delivers through the
     * listener instead.
     */
    suspend fun updateProfileRequest(
        profile: Profile,
        photo: File?
    ): RequestResult<UpdateProfileResponse>
    /**
     * Same inputs as the suspend overload above, but the outcome goes to the listener.
     */
    fun updateProfileRequest(
        profile: Profile,
        photo: File?,
        listener: RequestCallbackListener
    )
}
