/*
 * Stores orders, their addresses, passengers and delivery time slots in the local database through
 * two DAOs, and builds and sends order-related requests to the client API. Most network methods
 * put their fields into a sorted TreeMap for headers(), pass the same values again as separate
 * arguments, and then either run an RxJava chain that reports to a RequestCallbackListener or, in
 * the suspend variants, call safeApiCall on the IO dispatcher and return a RequestResult. Rx
 * responses reach handleResponse on the main thread, which turns a zero code into onSuccess with
 * the unpacked result and any other code into onError. Price and costing requests use their own
 * disposable containers, so each can be cancelled without touching the shared one, and dispose
 * tears down all three.
 */
package com.braderel.pro.data.repository.order

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.text.TextUtils

import androidx.sqlite.db.SimpleSQLiteQuery

import com.braderel.pro.AppParams
import com.braderel.pro.data.PreferencesHelper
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
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.CostingOrderResponse
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.order.CreateOrderResponse
import com.braderel.pro.data.network.response.order.OrderInfoResponse
import com.braderel.pro.data.network.response.order.OrderListResponse
import com.braderel.pro.data.network.response.order.OrderRatingResponse
import com.braderel.pro.data.network.response.order.PrepareOrderResponse
import com.braderel.pro.data.network.response.order.RejectOrderResponse
import com.braderel.pro.data.network.response.order.UpdateOrderResponse
import com.braderel.pro.data.network.response.order.UpdateOrderResponseResult
import com.braderel.pro.data.network.response.order.WorkerTipsResponse
import com.braderel.pro.data.network.response.order.chat.OrderChatListResponse
import com.braderel.pro.data.network.response.order.chat.SendOrderChatMessageResponse
import com.braderel.pro.data.network.response.order.price_offering.OfferWorkerListResponse
import com.braderel.pro.data.network.response.order.price_offering.UpdateWorkerOfferResponse
import com.braderel.pro.data.network.response.order.price_offering.UpdateWorkerOfferResponseResult
import com.braderel.pro.data.network.response.profile.UpdateProfileResponse
import com.braderel.pro.data.repository.BaseRepositoryImpl
import com.braderel.pro.data.storage.dao.OrderDao
import com.braderel.pro.data.storage.dao.TenantDao
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.toInt
import com.braderel.pro.util.UriUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Database methods call orderDao or tenantDao directly on the caller's thread unless they are
 * suspend. Methods that take their own context parameter pass that one to headers(); every other
 * network method uses the constructor's context.
 */
class OrderRepositoryImpl(
    private val context: Context,
    private val orderDao: OrderDao,
    private val tenantDao: TenantDao,
    private val clientApi: ClientApi,
    private val helper: PreferencesHelper
) : BaseRepositoryImpl(), OrderRepository {

    /**
     * Holds only getOrderPrice subscriptions, so cancelOrderPriceRequest can drop a pending price
     * quote without touching requests kept in the shared compositeDisposable.
     */
    private val orderPriceDisposable = CompositeDisposable()
    /**
     * Holds only costingOrderRequest subscriptions. It is cleared by cancelCostingOrderRequest and
     * disposed in dispose.
     */
    private val costingOrderDisposable = CompositeDisposable()

    /* ADDRESS */

    override fun insertAddress(address: Address) {
        // The row id returned by the DAO is dropped here; use insertAddressI when the caller needs
        // it.
        orderDao.insertAddress(address)
    }

    /**
     * Returns the id the DAO gives back for the inserted address row.
     */
    override fun insertAddressI(address: Address): Long {
        return orderDao.insertAddress(address)
    }

    /**
     * Replaces an order's stored addresses. All rows of the order are deleted first, and then the
     * given addresses are stamped with orderId and inserted one by one in list order.
     */
    override suspend fun updateAddressList(addressList: List<Address>, orderId: Long) {
        // The await makes the delete finish before any insert starts, so the delete cannot remove
        // rows this call is about to add.
        async {
            deleteAddressList(orderId)
        }.await()
        for (address in addressList) {
            // The first address whose useType is FAKE ends the loop, so neither it nor any address
            // after it is stored. For example, with [A, FAKE, B] only A is saved.
            if ("FAKE" == address.useType) break
            // This changes the caller's objects: each stored address keeps the new orderId
            // afterwards.
            address.orderId = orderId
            // An empty hash is only reported. The address is still inserted.
            if (address.hash.isEmpty()) {
                ErrorUtils.reportException(message = "Address hash is empty")
            }
            orderDao.insertAddressAsync(address)
        }
    }

    override fun updateAddressField(addressId: Long, field: String, value: String) {
        // An empty value clears the field (its column is NOT NULL, so it is bound as given)
        // A constraint violation is swallowed, so the row keeps its old value and the caller gets
        // no signal.
        try {
            // Only value and addressId are bound as parameters. field becomes part of the
            // statement text, so it has to name an existing column of addressentity.
            orderDao.updateAddressField(
                SimpleSQLiteQuery(
                    "UPDATE addressentity SET $field = ? WHERE id = ?",
                    arrayOf<Any?>(value, addressId)
                )
            )
        } catch (cex: SQLiteConstraintException) {
            cex.printStackTrace()
        }
    }

    /**
     * Returns null when no address row has this id.
     */
    override fun getAddress(addressId: Long): Address? {
        return orderDao.getAddress(addressId)
    }

    /**
     * A null position asks the DAO for the order's first address. Otherwise the position goes to a
     * separate query.
     */
    override fun getFirstAddress(orderId: Long, position: Int?): Address? {
        return if (position == null) {
            orderDao.getFirstAddress(orderId)
        } else {
            orderDao.getFirstAddressWithPosition(orderId, position)
        }
    }

    /**
     * Suspend form of getFirstAddress without a position.
     */
    override suspend fun getFirstAddressAsync(orderId: Long): Address? {
        return orderDao.getFirstAddressAsync(orderId)
    }

    override fun getLastAddress(orderId: Long): Address? {
        return orderDao.getLastAddress(orderId)
    }

    override fun getAddresses(orderId: Long): List<Address> {
        return orderDao.getAddresses(orderId)
    }

    override suspend fun getAddressesAsync(orderId: Long): List<Address> {
        return orderDao.getAddressesAsync(orderId)
    }

    /**
     * Removes every address row belonging to the order. updateAddressList relies on this before it
     * re-inserts.
     */
    override suspend fun deleteAddressList(orderId: Long) {
        orderDao.deleteAddressList(orderId)
    }

    override fun deleteAddress(address: Address) {
        orderDao.deleteAddress(address)
    }

    /* ORDER */

    override fun insertOrder(order: Order): Long {
        return orderDao.insertOrder(order)
    }

    /**
     * Suspend form of insertOrder that returns the DAO's id for the new row.
     */
    override suspend fun insertOrderAsync(order: Order): Long {
        return orderDao.insertOrderAsync(order)
    }

    override fun updateOrder(order: Order) {
        orderDao.updateOrder(order)
    }

    override fun upsertOrder(order: Order) {
        orderDao.upsertOrder(order)
    }

    override suspend fun updateOrderAsync(order: Order): Int {
        return orderDao.updateOrderAsync(order)
    }

    override suspend fun updateOrderTariffData(
        orderId: Long,
        tariffId: String,
        tariffName: String,
        tariffType: String
    ) {
        orderDao.updateOrderTariffData(orderId, tariffId, tariffName, tariffType)
    }

    override fun clearObsoleteOrders() {
        orderDao.clearObsoleteOrders()
    }

    override fun setOrderBonus(orderId: Long, bonus: String) {
        orderDao.setOrderBonus(orderId, bonus)
    }

    override fun setOrderComment(orderId: Long, comment: String) {
        orderDao.setOrderComment(orderId, comment)
    }

    override fun setOrderPromo(orderId: Long, promo: String) {
        orderDao.setOrderPromo(orderId, promo)
    }

    override fun setOrderDeliveryCost(orderId: Long, cost: Double) {
        orderDao.setOrderDeliveryCost(orderId, cost)
    }

    override fun setOrderDeliveryType(orderId: Long, deliveryType: String) {
        orderDao.setOrderDeliveryType(orderId, deliveryType)
    }

    /**
     * Stores the id received from the server on the local row named by orderId.
     */
    override fun setOrderId(orderId: Long, orderIdReceived: String) {
        orderDao.setOrderId(orderId, orderIdReceived)
    }

    override fun setOrderNumber(orderId: Long, orderNumber: String) {
        orderDao.setOrderNumber(orderId, orderNumber)
    }

    /**
     * Writes the server id, number and type onto the local order in a single DAO call.
     */
    override fun setOrderMetaData(
        orderId: Long,
        orderIdReceived: String,
        orderNumber: String,
        orderType: String
    ) {
        orderDao.setOrderMetaData(orderId, orderIdReceived, orderNumber, orderType)
    }

    /**
     * Writes the provider address in two places: the order row and the order's time-interval row.
     * The interval row is read by orderId, or created empty for it, then given the new
     * providerAddressId and written back through insertOrderTimeInterval. A null addressId is
     * written to both places as well.
     */
    override fun setOrderProviderAddress(orderId: Long, addressId: String?) {
        orderDao.setOrderProviderAddress(orderId, addressId)
        orderDao.insertOrderTimeInterval((orderDao.getOrderTimeInterval(orderId) ?: OrderTimeInterval(orderId = orderId)).apply { providerAddressId = addressId })
    }

    /**
     * Matches by the string order id rather than the local row id, and returns the DAO's Int
     * result unchanged.
     */
    override fun setOrderStatus(orderId: String, status: String): Int {
        return orderDao.setOrderStatus(orderId, status)
    }

    override suspend fun setOrderTariff(orderId: Long, tariff: String?) {
        orderDao.setOrderTariff(orderId, tariff)
    }

    override fun setOrderTime(orderId: Long, time: String) {
        orderDao.setOrderTime(orderId, time)
    }

    /**
     * The slot is looked up by its interval id before the order changes, so its data can be copied
     * onto the order's own interval row afterwards.
     */
    override fun setOrderTimeInterval(orderId: Long, intervalId: String?) {
        // A null intervalId skips the lookup and leaves slot null. The order's column is still set
        // to null on the next line.
        val slot = intervalId?.let { orderDao.getOrderTimeInterval(it) }
        orderDao.setOrderTimeInterval(orderId, intervalId)
        // The order's row (setOrderProviderAddress) is the first a look-up by this id finds: it takes the slot's date and value.
        if (slot != null) orderDao.getOrderTimeInterval(orderId)?.let { orderDao.insertOrderTimeInterval(it.apply { date = slot.date; value = slot.value; type = slot.type; soonTime = slot.soonTime }) }
    }

    override fun setOrderUUID(orderId: Long, uuid: String) {
        orderDao.setOrderUUID(orderId, uuid)
    }

    /**
     * Unlike getTempOrderAsync, this fills both the address list and orderTimeInterval. Returns
     * null when there is no temporary order.
     */
    override fun getTempOrder(): Order? {
        val order = orderDao.getTempOrder()
        order?.apply {
            addresses = getAddresses(id)
            // The chosen delivery interval is kept in the order's interval row.
            orderTimeInterval = orderDao.getOrderTimeInterval(id)?.intervalId
        }
        return order
    }

    override suspend fun getTempOrderAsync(): Order? {
        // Returns early when there is no temporary order. Only the addresses are attached here;
        // orderTimeInterval stays as the DAO loaded it.
        val order = orderDao.getTempOrderAsync() ?: return null

        order.addresses = orderDao.getAddressesAsync(order.id)

        return order
    }

    override fun getTempOrderList(): List<Order> {
        return orderDao.getTempOrderList()
    }

    override fun getActiveOrder(): Order? {
        // Attaches the active order's addresses with a synchronous read. The result is null when
        // there is no active order.
        val activeOrder = orderDao.getActiveOrder()
        activeOrder?.apply {
            addresses = getAddresses(id)
        }
        return activeOrder
    }

    override suspend fun getActiveOrderAsync(): Order? {
        val order = orderDao.getActiveOrderAsync() ?: return null

        order.addresses = orderDao.getAddressesAsync(order.id)

        return order
    }

    override fun getActiveOrderList(): List<Order> {
        // A null result from the DAO becomes an empty list, so callers can iterate without a null
        // check.
        return orderDao.getActiveOrderList() ?: emptyList()
    }

    override fun getOrder(orderId: String): Order? {
        return orderDao.getOrderById(orderId)
    }

    override suspend fun getOrderAsync(orderId: String): Order? {
        return orderDao.getOrderByIdAsync(orderId)
    }

    /**
     * Looks up by local row id, whereas getOrder(String) looks up by the order id string.
     */
    override fun getOrder(orderId: Long): Order? {
        return orderDao.getOrder(orderId)
    }

    /**
     * Reads the provider address chosen for the order, using its local row id.
     */
    override fun getSelectedProviderAddressId(order: Order): String? {
        return orderDao.getSelectedProviderAddressId(order.id)
    }

    override fun insertOrderTimeInterval(timeInterval: OrderTimeInterval) {
        orderDao.insertOrderTimeInterval(timeInterval)
    }

    /**
     * A null id returns null without running a query. The String overload below does the same.
     */
    override fun getOrderTimeInterval(id: Long?): OrderTimeInterval? {
        return if (id == null) null else orderDao.getOrderTimeInterval(id)
    }

    override fun getOrderTimeInterval(intervalId: String?): OrderTimeInterval? {
        return if (intervalId == null) null else orderDao.getOrderTimeInterval(intervalId)
    }

    override fun deleteOrderTimeInterval(timeInterval: OrderTimeInterval) {
        orderDao.deleteOrderTimeInterval(timeInterval)
    }

    override fun deleteOrderTimeInterval(orderId: Long) {
        orderDao.deleteOrderTimeInterval(orderId)
    }

    /**
     * Decides between update and insert by calling getPassenger with orderId, which resolves to
     * the getPassenger(id: Long) overload. The passenger is stored as given; no order id is set on
     * it here.
     */
    override fun upsertPassenger(passenger: Passenger, orderId: Long) {
        if (getPassenger(orderId) != null) {
            orderDao.updatePassenger(passenger)
        } else {
            orderDao.insertPassenger(passenger)
        }
    }

    override fun insertPassenger(passenger: Passenger) {
        orderDao.insertPassenger(passenger)
    }

    override fun updatePassenger(passenger: Passenger) {
        orderDao.updatePassenger(passenger)
    }

    override fun getPassenger(id: Long): Passenger? {
        return orderDao.getPassenger(id)
    }

    override fun getPassenger(orderId: String): Passenger? {
        return orderDao.getPassenger(orderId)
    }

    override fun deletePassenger(passenger: Passenger) {
        orderDao.deletePassenger(passenger)
    }

    override fun deletePassenger(orderId: String) {
        orderDao.deletePassenger(orderId)
    }

    /**
     * Returns the ids of required, nested options that have no other option in the same list
     * naming them as parent with a count above zero. A null list gives an empty result. Example:
     * required nested option A with children B (count 0) and C (count 2) passes; if C's count were
     * also 0, the result would hold A's optionId.
     */
    override fun checkRequiredOptions(options: List<TariffOption>?): List<String> {
        val invalidOptions = mutableListOf<String>()
        if (options == null) return invalidOptions
        for (tariffOption in options) {
            // Options that are optional or not nested are never reported.
            if (!tariffOption.required || !tariffOption.nesting) continue

            val selectedChild = options.firstOrNull {
                it.parentId == tariffOption.optionId && it.count > 0
            }
            if (selectedChild == null) {
                invalidOptions.add(tariffOption.optionId)
            }
        }
        return invalidOptions
    }

    /**
     * Sends the create-order request. Its payload is built the same way as in orderPriceRequest
     * and differs only in type_request 1, idempotent_key and require_prepayment, so keep the three
     * builders in step when changing a shared field.
     */
    override fun createOrderRequest(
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
    ) {
        // These locals hold encoded values that go both into paramsMap and, as positional
        // arguments, into clientApi.createOrder. args stays null when no tariff option is selected
        // or encoding it fails.
        var args: String? = null
        var addressStr = ""
        var comment = ""
        var companyId = ""
        var current_time = ""
        var delivery_info = ""
        var device_token = ""
        var except_car_models: String? = null
        var order_time = ""
        var pan = ""
        var payType = ""
        var timeToOrder: String? = null
        var type_request = ""

        // Bonus
        val bonus = if ("SHOP" == order.orderType) {
            // SHOP orders send the order's own bonus. Other orders send the profile's bonus value,
            // trimmed, only when paymentBonus is 1, and "0" otherwise. Example: paymentBonus 1
            // with bonusValue " 150 " gives "150".
            order.bonus
        } else {
            if (profile.paymentBonus == 1) profile.bonusValue.trim { it <= ' ' } else "0"
        }

        val jsonArgs = JSONArray()
        val paramsMap = TreeMap<String, String>()
        try {
            // Reads the options selected for the order's tariff, treating a null list as empty.
            // Any failure while building them is only logged and leaves additional_options out.
            val options = tenantDao.getSelectedTariffOptionList(order.tariffId) ?: emptyList()
            val additionalOptions = JSONArray()
            var additionalOptionObject: JSONObject
            for (tariffOption in options) {
                additionalOptionObject = JSONObject()
                additionalOptionObject.put("option_id", tariffOption.optionId)
                // A child option sends its parent_id and no quantity. A top-level option sends its
                // count as text, so a count of 2 becomes "quantity": "2".
                if (!tariffOption.parentId.isNullOrEmpty()) {
                    additionalOptionObject.put("parent_id", tariffOption.parentId)
                } else {
                    additionalOptionObject.put("quantity", tariffOption.count.toString() + "")
                }
                additionalOptions.put(additionalOptionObject)
            }
            // The key is set only when at least one option exists. Otherwise args stays null and
            // the call gets null.
            if (additionalOptions.length() > 0) {
                try {
                    args = UriUtils.encode(additionalOptions.toString())
                    paramsMap["additional_options"] = args
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each address becomes one JSON object. An address that throws JSONException is left out,
        // and the rest are still sent.
        for (address in addressList) {
            try {
                val jsonAddress = JSONObject()
                jsonAddress.put("city_id", profile.cityId)
                jsonAddress.put("city", address.city)
                var label = address.label
                // A missing label is rebuilt from street and house. Street "Main" with house "5"
                // gives "Main, 5"; an empty house gives just "Main".
                if (label.isEmpty()) {
                    label = if (address.house.isEmpty()) {
                        address.street
                    } else {
                        address.street + ", " + address.house
                    }
                }
                jsonAddress.put("label", label)
                var streetName = address.street
                // An empty street falls back to the label, which may itself be empty.
                if (streetName.isEmpty()) {
                    streetName = address.label
                }
                // Backslashes in the street are replaced with forward slashes.
                jsonAddress.put("street", streetName.replace("\\", "/"))
                jsonAddress.put("house", address.house)
                jsonAddress.put("housing", address.housing)
                jsonAddress.put("porch", address.porch)
                jsonAddress.put("apt", address.apt)
                jsonAddress.put("lat", address.lat)
                jsonAddress.put("lon", address.lon)
                val intercomNumber = address.intercom
                if (intercomNumber != null) jsonAddress.put("intercom", intercomNumber)
                if (address.responsiblePhone.isNotEmpty()) {
                    // Keeps only digits and dots, so "+7 (900) 123-45" becomes "790012345".
                    jsonAddress.put("phone", address.responsiblePhone.replace("[^\\d.]".toRegex(), ""))
                }
                if (address.comment.isNotEmpty()) {
                    jsonAddress.put("comment", address.comment.trim { it <= ' ' })
                }
                if (intercom != null) {
                    jsonAddress.put("intercom", address.intercom)
                }
                jsonAddress.put("floor", address.floor)
                Timber.d("Address: $jsonAddress")
                jsonArgs.put(jsonAddress)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The address array is wrapped as {"address": [...]} and encoded as one string. %5C, the
        // percent form of a backslash, is then removed from it.
        try {
            val result = JSONObject()
            result.put("address", jsonArgs)
            val jsonAddress = UriUtils.encode(result.toString())
            addressStr = jsonAddress.replace("%5C", "")

            // Comment
            comment = UriUtils.encode(order.comment)
        } catch (e: Exception) {
            // A failure here leaves addressStr or comment empty, whichever had not yet been
            // assigned.
            e.printStackTrace()
        }
        val clientPhone = profile.phone
        val clientId = profile.clientId
        val tariffId = order.tariffId
        // Milliseconds since the epoch, as text. The same value goes into the map and into the
        // call.
        current_time = Date().time.toString() + ""
        val cityId = profile.cityId
        device_token = helper.getText("device_token")
        // When no device token is stored, the literal "emptyToken" is sent, so this field is never
        // empty.
        if (TextUtils.isEmpty(device_token)) {
            device_token = "emptyToken"
        }
        // An empty orderTime leaves order_time empty. It is still encoded and sent.
        if (order.orderTime.isNotEmpty()) {
            order_time = order.orderTime
        }
        // The payment type decides which of pan and company_id get a value. Both stay empty unless
        // a branch fills them.
        payType = profile.paymentType
        if (payType == "CARD") {
            pan = profile.pan
        } else if (payType == "CORP_BALANCE") {
            companyId = profile.company
        } else if (payType == "TEMP_CARD_BINDING_ON_CREATION") {
            // TEMP_CARD_BINDING_ON_CREATION is sent as CARD, but with an empty pan.
            payType = "CARD"
        } else {
            // Any other type takes companyId from corpId, or "" when corpId is null, and only when
            // AppParams.isTasi is set.
            if (AppParams.isTasi)
                companyId = profile.corpId ?: ""
        }
        // delivery_info is built only for cart orders. A null cart sends an empty string.
        if (cartList != null) {
            val deliveryInfo = JSONObject()
            try {
                // With org.json, putting a null value leaves the key out. A null addressId,
                // cartCost or deliveryType is therefore absent from delivery_info.
                deliveryInfo.put("address_id", addressId)
                val cartItemArray = JSONArray()
                var jsonCartItem: JSONObject
                // Every cart item is sent, including items with zero quantity; getOrderPrice skips
                // those. An item that throws JSONException is dropped and the others are kept.
                for (item in cartList) {
                    try {
                        jsonCartItem = JSONObject()
                        jsonCartItem.put("additive_array", item.additiveIds)
                        jsonCartItem.put("product_id", item.productId)
                        jsonCartItem.put("quantity", item.quantity)
                        jsonCartItem.put("shop_provider", item.providerId?.toInt())
                        jsonCartItem.put("selected_by_user", item.selectedByUser.toInt())
                        // type_id is sent as a JSON array built from the item's typeId string by
                        // CollectionHelper.
                        jsonCartItem.put(
                            "type_id",
                            JSONArray(CollectionHelper.convertStringToList(item.typeId))
                        )
                        cartItemArray.put(jsonCartItem)
                        Timber.d("jsonCartItem $jsonCartItem")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                deliveryInfo.put("cart", cartItemArray)
                deliveryInfo.put("cart_cost", cartCost)
                deliveryInfo.put("delivery_type", deliveryType)
                // The whole delivery object is encoded as one string. If building it throws,
                // delivery_info stays empty.
                delivery_info = UriUtils.encode(deliveryInfo.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The map is filled from here on. As a TreeMap it keeps its keys in alphabetical order,
        // whatever order these puts run in.
        paramsMap["address"] = addressStr
        paramsMap["bonus_payment"] = bonus
        paramsMap["city_id"] = cityId
        paramsMap["client_id"] = clientId
        // client_offered_price is present only when a price was offered. The call gets the same
        // nullable value.
        if (offeredPrice != null) paramsMap["client_offered_price"] = offeredPrice
        try {
            // Passenger names default to empty strings. If encoding fails, the key is left out,
            // and the call then gets null for it, because it reads the names back from this map.
            paramsMap["client_passenger_lastname"] = UriUtils.encode(passenger?.lastName ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            paramsMap["client_passenger_name"] = UriUtils.encode(passenger?.name ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Passenger phone and second name are always empty in this request, and the call is passed
        // "" for both.
        paramsMap["client_passenger_phone"] = ""
        try {
            paramsMap["client_passenger_secondname"] = UriUtils.encode("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        paramsMap["client_phone"] = clientPhone
        paramsMap["comment"] = comment
        paramsMap["company_id"] = companyId
        paramsMap["current_time"] = current_time
        paramsMap["delivery_info"] = delivery_info
        paramsMap["device_token"] = device_token
        // Car models checked for the order's tariff are joined by commas: model ids 12, 15 and 20
        // give "12,15,20", which is then encoded. With none checked, the key is omitted and the
        // call gets null.
        val exceptCarModels = tenantDao.getCheckedModelList(order.tariffId) ?: emptyList()
        if (exceptCarModels.isNotEmpty()) {
            val models = StringBuilder()
            for (i in exceptCarModels.indices) {
                val carModel = exceptCarModels[i]
                models.append(carModel.modelId)
                if (i < exceptCarModels.size - 1) {
                    models.append(",")
                }
            }
            try {
                except_car_models = UriUtils.encode(models.toString())
                paramsMap["except_car_models"] = except_car_models
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The order's uuid is sent as idempotent_key, so sending the same Order again repeats the
        // same key. The call gets the same text.
        paramsMap["idempotent_key"] = order.uuid.toString()
        paramsMap["need_route_line"] = "0"

        // Order time
        try {
            // The map holds the encoded time, while the call gets the raw order_time.
            paramsMap["order_time"] = UriUtils.encode(order_time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Pan
        paramsMap["pan"] = pan

        // Pay type
        paramsMap["pay_type"] = payType

        // Promo Code
        if (order.promo != null) {
            // The promo code is encoded for the map only. The call gets order.promo unencoded, or
            // null when there is none.
            paramsMap["promo_code"] = UriUtils.encode(order.promo!!)
        }

        // Flag, mean that it need prepay for order
        val requirePrepaymentStr = if (isPrepaymentRequired) "1" else null
        // require_prepayment is "1" when prepayment is needed and absent otherwise.
        // requirePrepaymentStr mirrors this for the call, where null means the field is not sent.
        if (isPrepaymentRequired) {
            paramsMap["require_prepayment"] = "1"
        }
        paramsMap["tariff_id"] = tariffId
        // A time slot is sent as {"id", "date", "value"}, with JSON null for a missing id or
        // value. The map gets the encoded text and the call gets the raw JSON.
        if (timeInterval != null) {
            val timeIntervalObject = JSONObject()
            timeIntervalObject.put("id", timeInterval.intervalId ?: JSONObject.NULL)
            timeIntervalObject.put("date", timeInterval.date)
            timeIntervalObject.put("value", timeInterval.value ?: JSONObject.NULL)
            timeToOrder = timeIntervalObject.toString()
            paramsMap["timeToOrder"] = UriUtils.encode(timeToOrder)
        }
        // Type 1 marks a create request; the price requests use 2.
        paramsMap["type_request"] = "1"
        type_request = "1"
        // unit_quantity is present only when given, and the call gets the same nullable value.
        if (unitQuantity != null) paramsMap["unit_quantity"] = unitQuantity
        // The arguments are positional. The literal "" values fill passenger phone and second
        // name, and "0" fills need_route_line, so a slip in order would send a value under another
        // field's name.
        val disposable = clientApi.createOrder(
            headers(context, profile, paramsMap),
            args,
            addressStr,
            bonus,
            profile.cityId,
            profile.clientId,
            offeredPrice,
            paramsMap["client_passenger_lastname"],
            paramsMap["client_passenger_name"],
            "",
            "",
            profile.phone,
            comment,
            companyId,
            current_time,
            delivery_info,
            device_token,
            except_car_models,
            order.uuid.toString(),
            "0",
            order_time,
            pan,
            payType,
            order.promo,
            requirePrepaymentStr,
            tariffId,
            timeToOrder,
            type_request,
            unitQuantity
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        // Kept in the shared container, so neither cancel method stops it. The request runs on a
        // new thread and the listener is called on the main thread: onPreExecute at subscribe, and
        // onPostExecute after success, error or disposal.
        compositeDisposable.add(disposable)
    }

    /**
     * Disposes every pending getOrderPrice subscription. clear keeps the container usable for the
     * next quote.
     */
    override fun cancelOrderPriceRequest() {
        orderPriceDisposable.clear()
    }

    /**
     * Sends a price quote request (type_request 2), encoding addresses, options, payment and cart
     * as createOrderRequest does. It sends empty passenger names, no offered price, no unit
     * quantity, no idempotency key and no prepayment flag, and it leaves out cart items whose
     * quantity is not above zero.
     */
    override fun getOrderPrice(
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
    ) {
        // Same locals as createOrderRequest, filled the same way. Null ones are passed to the call
        // as null.
        var args: String? = null
        var addressStr = ""
        var comment = ""
        var companyId = ""
        var current_time = ""
        var delivery_info = ""
        var device_token = ""
        var except_car_models: String? = null
        var order_time = ""
        var pan = ""
        var payType = ""
        var timeToOrder: String? = null
        var type_request = ""

        // Bonus
        val bonus = if ("SHOP" == order.orderType) {
            // Same bonus rule as createOrderRequest: the order's bonus for SHOP, otherwise the
            // trimmed profile value or "0".
            order.bonus
        } else {
            if (profile.paymentBonus == 1) profile.bonusValue.trim { it <= ' ' } else "0"
        }
        val jsonArgs = JSONArray()
        val paramsMap = TreeMap<String, String>()
        try {
            // Options for the order's tariff are encoded exactly as in createOrderRequest, and
            // args stays null when there are none.
            val options = tenantDao.getSelectedTariffOptionList(order.tariffId) ?: emptyList()
            val additionalOptions = JSONArray()
            var additionalOptionObject: JSONObject
            for (tariffOption in options) {
                additionalOptionObject = JSONObject()
                additionalOptionObject.put("option_id", tariffOption.optionId)
                if (!tariffOption.parentId.isNullOrEmpty()) {
                    additionalOptionObject.put("parent_id", tariffOption.parentId)
                } else {
                    additionalOptionObject.put("quantity", tariffOption.count.toString() + "")
                }
                additionalOptions.put(additionalOptionObject)
            }
            if (additionalOptions.length() > 0) {
                try {
                    args = UriUtils.encode(additionalOptions.toString())
                    paramsMap["additional_options"] = args
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Addresses are encoded as in createOrderRequest. Each failure drops only that address.
        for (address in addressList) {
            try {
                val jsonAddress = JSONObject()
                jsonAddress.put("city_id", profile.cityId)
                jsonAddress.put("city", address.city)
                var label = address.label
                if (label.isEmpty()) {
                    label = if (address.house.isEmpty()) {
                        address.street
                    } else {
                        address.street + ", " + address.house
                    }
                }
                jsonAddress.put("label", label)
                var streetName = address.street
                if (streetName.isEmpty()) {
                    streetName = address.label
                }
                jsonAddress.put("street", streetName.replace("\\", "/"))
                jsonAddress.put("house", address.house)
                jsonAddress.put("housing", address.housing)
                jsonAddress.put("porch", address.porch)
                jsonAddress.put("apt", address.apt)
                jsonAddress.put("lat", address.lat)
                jsonAddress.put("lon", address.lon)
                val intercomNumber = address.intercom
                if (intercomNumber != null) jsonAddress.put("intercom", intercomNumber)
                if (address.responsiblePhone.isNotEmpty()) {
                    jsonAddress.put("phone", address.responsiblePhone.replace("[^\\d.]".toRegex(), ""))
                }
                if (address.comment.isNotEmpty()) {
                    jsonAddress.put("comment", address.comment.trim { it <= ' ' })
                }
                if (intercom != null) {
                    jsonAddress.put("intercom", address.intercom)
                }
                jsonAddress.put("floor", address.floor)
                Timber.d("Address: $jsonAddress")
                jsonArgs.put(jsonAddress)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        try {
            val result = JSONObject()
            result.put("address", jsonArgs)
            val jsonAddress = UriUtils.encode(result.toString())
            // Same %5C removal as in createOrderRequest, applied to the encoded address wrapper.
            addressStr = jsonAddress.replace("%5C", "")

            // Comment
            comment = UriUtils.encode(order.comment)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val clientPhone = profile.phone
        val clientId = profile.clientId
        val tariffId = order.tariffId
        // Epoch milliseconds as text, shared by the map and the call.
        current_time = Date().time.toString() + ""
        val cityId = profile.cityId
        device_token = helper.getText("device_token")
        // A missing device token is replaced by "emptyToken" here too.
        if (TextUtils.isEmpty(device_token)) {
            device_token = "emptyToken"
        }
        if (order.orderTime.isNotEmpty()) {
            order_time = order.orderTime
        }
        // Payment mapping identical to createOrderRequest, including CARD with an empty pan for
        // TEMP_CARD_BINDING_ON_CREATION.
        payType = profile.paymentType
        if (payType == "CARD") {
            pan = profile.pan
        } else if (payType == "CORP_BALANCE") {
            companyId = profile.company
        } else if (payType == "TEMP_CARD_BINDING_ON_CREATION") {
            payType = "CARD"
        } else {
            if (AppParams.isTasi)
                companyId = profile.corpId ?: ""
        }
        if (cartList != null) {
            val deliveryInfo = JSONObject()
            try {
                deliveryInfo.put("address_id", addressId)
                val cartItemArray = JSONArray()
                var jsonCartItem: JSONObject
                for (item in cartList) {
                    // Only items with a positive quantity are priced. A cart whose items are all
                    // zero sends an empty cart array, with cart_cost and delivery_type still set.
                    if (item.quantity > 0) {
                        try {
                            jsonCartItem = JSONObject()
                            jsonCartItem.put("additive_array", item.additiveIds)
                            jsonCartItem.put("product_id", item.productId)
                            jsonCartItem.put("quantity", item.quantity)
                            jsonCartItem.put("shop_provider", item.providerId?.toInt())
                            jsonCartItem.put("selected_by_user", item.selectedByUser.toInt())
                            jsonCartItem.put(
                                "type_id",
                                JSONArray(CollectionHelper.convertStringToList(item.typeId))
                            )
                            cartItemArray.put(jsonCartItem)
                            Timber.d("jsonCartItem $jsonCartItem")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                deliveryInfo.put("cart", cartItemArray)
                deliveryInfo.put("cart_cost", cartCost)
                deliveryInfo.put("delivery_type", deliveryType)
                delivery_info = UriUtils.encode(deliveryInfo.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // No client_offered_price key is ever added in this request.
        paramsMap["address"] = addressStr
        paramsMap["bonus_payment"] = bonus
        paramsMap["city_id"] = cityId
        paramsMap["client_id"] = clientId
        // Passenger fields are always empty in a price quote, whatever passenger was passed.
        try {
            paramsMap["client_passenger_lastname"] = UriUtils.encode("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            paramsMap["client_passenger_name"] = UriUtils.encode("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        paramsMap["client_passenger_phone"] = ""
        try {
            paramsMap["client_passenger_secondname"] = UriUtils.encode("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        paramsMap["client_phone"] = clientPhone
        paramsMap["comment"] = comment
        paramsMap["company_id"] = companyId
        paramsMap["current_time"] = current_time
        paramsMap["delivery_info"] = delivery_info
        paramsMap["device_token"] = device_token
        // Checked car models are joined and encoded as in createOrderRequest; none means the key
        // is absent and the call gets null.
        val exceptCarModels = tenantDao.getCheckedModelList(order.tariffId) ?: emptyList()
        if (exceptCarModels.isNotEmpty()) {
            val models = StringBuilder()
            for (i in exceptCarModels.indices) {
                val carModel = exceptCarModels[i]
                models.append(carModel.modelId)
                if (i < exceptCarModels.size - 1) {
                    models.append(",")
                }
            }
            try {
                except_car_models = UriUtils.encode(models.toString())
                paramsMap["except_car_models"] = except_car_models
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // No idempotent_key or require_prepayment is added here.
        paramsMap["need_route_line"] = "0"

        // Order time
        try {
            // Encoded in the map, raw in the call, as in createOrderRequest.
            paramsMap["order_time"] = UriUtils.encode(order_time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Pan
        paramsMap["pan"] = pan

        // Pay type
        paramsMap["pay_type"] = payType

        // Promo Code
        if (order.promo != null) {
            // Encoded for the map only; the call gets the raw promo or null.
            paramsMap["promo_code"] = UriUtils.encode(order.promo!!)
        }
        paramsMap["tariff_id"] = tariffId
        // Same time-slot JSON as in createOrderRequest.
        if (timeInterval != null) {
            val timeIntervalObject = JSONObject()
            timeIntervalObject.put("id", timeInterval.intervalId ?: JSONObject.NULL)
            timeIntervalObject.put("date", timeInterval.date)
            timeIntervalObject.put("value", timeInterval.value ?: JSONObject.NULL)
            timeToOrder = timeIntervalObject.toString()
            paramsMap["timeToOrder"] = UriUtils.encode(timeToOrder)
        }
        // Type 2 marks a price request.
        paramsMap["type_request"] = "2"
        type_request = "2"
        // The four empty strings fill the passenger fields, and the final null leaves unit
        // quantity out.
        val disposable = clientApi.getOrderPrice(
            headers(context, profile, paramsMap),
            args,
            addressStr,
            bonus,
            profile.cityId,
            profile.clientId,
            "",
            "",
            "",
            "",
            profile.phone,
            comment,
            companyId,
            current_time,
            delivery_info,
            device_token,
            except_car_models,
            "0",
            order_time,
            pan,
            payType,
            order.promo,
            tariffId,
            timeToOrder,
            type_request,
            null
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        // Stored in orderPriceDisposable so cancelOrderPriceRequest can drop it. Disposal still
        // triggers doFinally, so onPostExecute runs.
        orderPriceDisposable.add(disposable)
    }

    /**
     * Suspend price request that returns a RequestResult instead of calling a listener. Unlike
     * getOrderPrice, it sends the passenger's names, the offered price and unit quantity, and it
     * keeps zero-quantity cart items.
     */
    override suspend fun orderPriceRequest(
        context: Context,
        order: Order,
        timeInterval: OrderTimeInterval?,
        profile: Profile,
        addressList: List<Address>,
        passenger: Passenger?,
        cartList: List<CartItem>?,
        cartCost: String?,
        deliveryType: String?,
        addressId: String?,
        unitQuantity: String?,
        intercom: String?,
        offeredPrice: String?
    ): RequestResult<PrepareOrderResponse> {
        var additionalOptions: String? = null
        var addressStr = ""
        var comment = ""
        var companyId = ""
        var current_time = ""
        var delivery_info = ""
        var device_token = ""
        var except_car_models: String? = null
        var order_time = ""
        var pan = ""
        // Names come from the passenger when one is given and are empty otherwise. Phone and
        // second name are always empty.
        var passangerLastName = passenger?.lastName ?: ""
        var passangerName = passenger?.name ?: ""
        var passangerPhone = ""
        var passangerSecondName = ""
        var payType = ""
        var timeToOrder: String? = null
        var type_request = ""

        // Bonus
        val bonusInt = if ("SHOP" == order.orderType) {
            order.bonus
        } else {
            if (profile.paymentBonus == 1) profile.bonusValue.trim { it <= ' ' } else "0"
        }
        // The address array and the sorted header map, filled as in the Rx builders.
        val jsonArgs = JSONArray()
        val paramsMap = TreeMap<String, String>()
        try {
            val options = tenantDao.getSelectedTariffOptionList(order.tariffId) ?: emptyList()
            val additionalOptionsArray = JSONArray()
            var additionalOptionObject: JSONObject
            for (tariffOption in options) {
                additionalOptionObject = JSONObject()
                additionalOptionObject.put("option_id", tariffOption.optionId)
                if (!tariffOption.parentId.isNullOrEmpty()) {
                    additionalOptionObject.put("parent_id", tariffOption.parentId)
                } else {
                    additionalOptionObject.put("quantity", tariffOption.count.toString() + "")
                }
                additionalOptionsArray.put(additionalOptionObject)
            }
            if (additionalOptionsArray.length() > 0) {
                try {
                    // additionalOptions stays null when nothing is selected, and the call then
                    // gets null.
                    additionalOptions = UriUtils.encode(additionalOptionsArray.toString())
                    paramsMap["additional_options"] = additionalOptions
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Same address encoding as the Rx builders, written with scope functions: this inside with
        // is the JSONObject being filled.
        addressList.forEach { address ->
            try {
                with(JSONObject()) {
                    put("city_id", profile.cityId)
                    put("city", address.city)
                    // An empty label becomes "street, house", or just the street when the house is
                    // empty.
                    val label = address.label.ifEmpty {
                        if (address.house.isEmpty()) address.street
                        else address.street + ", " + address.house
                    }
                    put("label", label)
                    val streetName = address.street.ifEmpty { address.label }
                    put("street", streetName.replace("\\", "/"))
                    put("house", address.house)
                    put("housing", address.housing)
                    put("porch", address.porch)
                    put("apt", address.apt)
                    put("lat", address.lat)
                    put("lon", address.lon)
                    address.intercom?.let { put("intercom", it) }
                    if (address.responsiblePhone.isNotEmpty()) {
                        put("phone", address.responsiblePhone.replace("[^\\d.]".toRegex(), ""))
                    }
                    if (address.comment.isNotEmpty()) {
                        put("comment", address.comment.trim { it <= ' ' })
                    }
                    intercom?.let { put("intercom", address.intercom) }
                    put("floor", address.floor)
                    Timber.d("Address: $this")
                    jsonArgs.put(this)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        try {
            val result = JSONObject()
            result.put("address", jsonArgs)
            val jsonAddress = UriUtils.encode(result.toString())
            // %5C is removed from the encoded wrapper, as in the other two builders.
            addressStr = jsonAddress.replace("%5C", "")

            // Comment
            comment = UriUtils.encode(order.comment)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val clientPhone = profile.phone
        val clientId = profile.clientId
        val tariffId = order.tariffId
        current_time = Date().time.toString() + ""
        val cityId = profile.cityId
        // A missing token is replaced by "emptyToken".
        device_token = helper.getText("device_token")
        if (TextUtils.isEmpty(device_token)) {
            device_token = "emptyToken"
        }
        if (order.orderTime.isNotEmpty()) {
            order_time = order.orderTime
        }
        // Same payment mapping as createOrderRequest.
        payType = profile.paymentType
        if (payType == "CARD") {
            pan = profile.pan
        } else if (payType == "CORP_BALANCE") {
            companyId = profile.company
        } else if (payType == "TEMP_CARD_BINDING_ON_CREATION") {
            payType = "CARD"
        } else {
            if (AppParams.isTasi)
                companyId = profile.corpId ?: ""
        }
        if (cartList != null) {
            val deliveryInfo = JSONObject()
            try {
                deliveryInfo.put("address_id", addressId)
                val cartItemArray = JSONArray()
                var jsonCartItem: JSONObject
                // All cart items are kept here, zero quantities included.
                for (item in cartList) {
                    try {
                        jsonCartItem = JSONObject()
                        jsonCartItem.put("additive_array", item.additiveIds)
                        jsonCartItem.put("product_id", item.productId)
                        jsonCartItem.put("quantity", item.quantity)
                        jsonCartItem.put("shop_provider", item.providerId?.toInt())
                        jsonCartItem.put("selected_by_user", item.selectedByUser.toInt())
                        jsonCartItem.put(
                            "type_id",
                            JSONArray(CollectionHelper.convertStringToList(item.typeId))
                        )
                        cartItemArray.put(jsonCartItem)
                        Timber.d("jsonCartItem $jsonCartItem")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                deliveryInfo.put("cart", cartItemArray)
                deliveryInfo.put("cart_cost", cartCost)
                deliveryInfo.put("delivery_type", deliveryType)
                delivery_info = UriUtils.encode(deliveryInfo.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        paramsMap["address"] = addressStr
        paramsMap["bonus_payment"] = bonusInt
        paramsMap["city_id"] = cityId
        paramsMap["client_id"] = clientId

        // client_offered_price is added only when an offer was made.
        offeredPrice?.let { paramsMap["client_offered_price"] = it }

        try {
            // The map holds the encoded names while the call gets them raw.
            paramsMap["client_passenger_lastname"] = UriUtils.encode(passangerLastName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            paramsMap["client_passenger_name"] = UriUtils.encode(passangerName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        paramsMap["client_passenger_phone"] = passangerPhone
        try {
            paramsMap["client_passenger_secondname"] = UriUtils.encode(passangerSecondName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        paramsMap["client_phone"] = clientPhone
        paramsMap["comment"] = comment
        paramsMap["company_id"] = companyId
        paramsMap["current_time"] = current_time
        paramsMap["delivery_info"] = delivery_info
        paramsMap["device_token"] = device_token
        val exceptCarModels = tenantDao.getCheckedModelList(order.tariffId) ?: emptyList()
        if (exceptCarModels.isNotEmpty()) {
            val models = StringBuilder()
            for (i in exceptCarModels.indices) {
                val carModel = exceptCarModels[i]
                models.append(carModel.modelId)
                if (i < exceptCarModels.size - 1) {
                    models.append(",")
                }
            }
            try {
                except_car_models = UriUtils.encode(models.toString())
                paramsMap["except_car_models"] = except_car_models
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Like getOrderPrice, this sends no idempotent_key or require_prepayment.
        paramsMap["need_route_line"] = "0"

        // Order time
        try {
            paramsMap["order_time"] = UriUtils.encode(order_time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Pan
        paramsMap["pan"] = pan

        // Pay type
        paramsMap["pay_type"] = payType

        // Promo Code
        if (order.promo != null) {
            paramsMap["promo_code"] = UriUtils.encode(order.promo!!)
        }
        paramsMap["tariff_id"] = tariffId
        // The time slot is sent as JSON with null id or value allowed.
        if (timeInterval != null) {
            val timeIntervalObject = JSONObject()
            timeIntervalObject.put("id", timeInterval.intervalId ?: JSONObject.NULL)
            timeIntervalObject.put("date", timeInterval.date)
            timeIntervalObject.put("value", timeInterval.value ?: JSONObject.NULL)
            timeToOrder = timeIntervalObject.toString()
            paramsMap["timeToOrder"] = UriUtils.encode(timeToOrder)
        }
        paramsMap["type_request"] = "2"
        type_request = "2"
        // unit_quantity appears only when given.
        if (unitQuantity != null) paramsMap["unit_quantity"] = unitQuantity

        // safeApiCall runs the call on Dispatchers.IO and wraps its outcome. No disposable is
        // kept, so cancelOrderPriceRequest does not affect this request.
        return safeApiCall(Dispatchers.IO) {
            clientApi.orderPriceRequest(
                headers(context, profile, paramsMap),
                additionalOptions,
                addressStr,
                bonusInt,
                profile.cityId,
                clientId,
                passangerLastName,
                passangerName,
                passangerPhone,
                passangerSecondName,
                clientPhone,
                comment,
                companyId,
                current_time,
                delivery_info,
                device_token,
                except_car_models,
                "0",
                order_time,
                pan,
                payType,
                order.promo,
                tariffId,
                timeToOrder,
                type_request,
                unitQuantity
            )
        }
    }

    /**
     * Requests one page of order history between startDate and endDate for a status group. Photos,
     * route line and polyline are all turned off, and time_type is "order".
     */
    override fun getOrderList(context: Context, profile: Profile, endDate: Long, page: Int,
                              pageSize: Int, startDate: Long, statusGroup: String, listener: RequestCallbackListener) {
        val paramsMap = TreeMap<String, String>()
        val current_time = Date().time.toString() + ""
        // A page size of zero or less is left out of the map and passed to the call as null.
        val page_size = if (pageSize > 0) pageSize.toString() + "" else null
        val need_car_photo = "0"
        val need_driver_photo = "0"
        val need_route_line = "0"
        val route_polyline = "0"
        val time_type = "order"
        paramsMap["client_id"] = profile.clientId
        paramsMap["client_phone"] = profile.phone
        paramsMap["current_time"] = current_time
        // Dates and page number are sent as plain decimal text.
        paramsMap["end_date"] = endDate.toString() + ""
        paramsMap["need_car_photo"] = need_car_photo
        paramsMap["need_driver_photo"] = need_driver_photo
        paramsMap["need_route_line"] = need_route_line
        paramsMap["page"] = page.toString() + ""
        if (pageSize > 0) paramsMap["page_size"] = pageSize.toString() + ""
        paramsMap["route_polyline"] = route_polyline
        paramsMap["start_date"] = startDate.toString() + ""
        // The status group is encoded both in the map and in the call argument.
        paramsMap["status_group"] = UriUtils.encode(statusGroup)
        paramsMap["time_type"] = time_type
        val map = headers(context, profile, paramsMap)
        val disposable = clientApi.getOrderList(
            map,
            profile.clientId,
            profile.phone,
            current_time,
            endDate.toString() + "",
            need_car_photo,
            need_driver_photo,
            need_route_line,
            page.toString() + "",
            page_size,
            route_polyline,
            startDate.toString() + "",
            UriUtils.encode(statusGroup),
            time_type
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        // Kept in the shared container with the other one-off requests.
        compositeDisposable.add(disposable)
    }

    /**
     * Fetches the worker responses for an offer order. Only current_time and order_id are sent.
     */
    override fun getOfferOrderResponses(
        context: Context,
        profile: Profile,
        orderId: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        paramsMap["current_time"] = currentTime
        paramsMap["order_id"] = orderId
        val disposable = clientApi.getOfferOrderResponses(
            headers(context, profile, paramsMap),
            currentTime,
            orderId
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Sends a grade and text for an order, using the constructor's context for headers. The map
     * holds the encoded text while the call gets the raw comment.
     */
    override fun sendResponseOfOrderRequest(
        profile: Profile,
        grade: String,
        orderId: String,
        comment: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        paramsMap["current_time"] = currentTime
        paramsMap["grade"] = grade
        paramsMap["order_id"] = orderId
        paramsMap["text"] = UriUtils.encode(comment)
        val disposable = clientApi.sendResponse(
            headers(context, profile, paramsMap), currentTime,
            grade,
            orderId,
            comment
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Fetches order info once, or repeatedly when isPeriodic is true. Each response goes to the
     * listener through handleResponse.
     */
    override fun requestOrderInfo(
        profile: Profile,
        isPeriodic: Boolean,
        withRouteLine: Boolean,
        orderId: String,
        orderType: String,
        listener: RequestCallbackListener
    ) {
        var observable: Observable<OrderInfoResponse>
        val paramsMap = TreeMap<String, String>()
        var need_car_photo = ""
        var need_driver_photo = ""
        if ("driver_photo" == "driver_photo") {
            need_car_photo = "false"
            need_driver_photo = "true"
        } else if ("driver_photo" == "car_photo") {
            need_car_photo = "true"
            need_driver_photo = "false"
        }
        // Captured once, so every periodic poll sends this same current_time and the same
        // paramsMap.
        val currentTime = Date().time.toString() + ""
        // "1" asks for the route line and "0" does not.
        val need_route_line = if (withRouteLine) "1" else "0"

        // Time for polling
        val delay = if ("SHOP" == orderType) {
            // Poll interval in seconds: SHOP orders use 30 when PREF_SHOW_COURIER_ON_THE_MAP is on
            // and 60 otherwise; all other orders use 5.
            if (helper.isPrefEnabled("PREF_SHOW_COURIER_ON_THE_MAP")) {
                30
            } else {
                60
            }
        } else {
            5
        }.toLong()
        paramsMap["current_time"] = currentTime
        paramsMap["need_car_photo"] = need_car_photo
        paramsMap["need_driver_photo"] = need_driver_photo
        paramsMap["need_route_line"] = need_route_line
        paramsMap["order_id"] = orderId
        // startWith(0L) sends the first request at once, then one every delay seconds. flatMap
        // lets a slow response overlap the next poll, so answers can arrive out of order.
        observable = if (isPeriodic) {
            Observable.interval(delay, TimeUnit.SECONDS)
                .startWith(0L)
                .flatMap {
                    clientApi.getOrderInfo(
                        headers(context, profile, paramsMap),
                        currentTime,
                        need_car_photo,
                        need_driver_photo,
                        need_route_line,
                        orderId
                    )
                        .toObservable()
                }
        } else {
            // A single request when not periodic.
            clientApi.getOrderInfo(
                headers(context, profile, paramsMap),
                currentTime,
                need_car_photo,
                need_driver_photo,
                need_route_line,
                orderId
            )
                .toObservable()
        }
        // Unlike the other Rx calls, this chain has no onPreExecute or onPostExecute callbacks. An
        // error ends the polling for good; otherwise it runs until the shared container is
        // cleared.
        val disposable = observable
            .doOnError { Timber.e(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Uploads the profile as multipart text parts plus an optional JPEG part named photo. The
     * headers map holds encoded email, name, patronymic and surname, while the parts carry them
     * raw.
     */
    override fun updateProfileRequest(
        profile: Profile,
        photo: File?,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        paramsMap["birthday"] = profile.birth
        // client_id is trimmed for the map, but the multipart body uses the untrimmed value.
        paramsMap["client_id"] = profile.clientId.trim { it <= ' ' }
        paramsMap["current_time"] = currentTime
        try {
            paramsMap["email"] = UriUtils.encode(profile.email)
            paramsMap["name"] = UriUtils.encode(profile.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The phone is trimmed, then every run of non-digits is removed: "+7 (900) 123-45-67"
        // becomes "79001234567". The same number is sent as both old and new phone.
        val normalizedPhone = profile.phone.trim { it <= ' ' }.replace("\\D+".toRegex(), "")
        paramsMap["new_phone"] = normalizedPhone
        paramsMap["old_phone"] = normalizedPhone
        try {
            paramsMap["patronymic"] = UriUtils.encode(profile.patronymic)
            paramsMap["surname"] = UriUtils.encode(profile.surname)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val birth = profile.birth.toRequestBody("text/plain".toMediaTypeOrNull())
        val clientId = profile.clientId.toRequestBody("text/plain".toMediaTypeOrNull())
        val current_time = currentTime.toRequestBody("text/plain".toMediaTypeOrNull())
        val email = profile.email.toRequestBody("text/plain".toMediaTypeOrNull())
        val name = profile.name.toRequestBody("text/plain".toMediaTypeOrNull())
        val patronymic = profile.patronymic.toRequestBody("text/plain".toMediaTypeOrNull())
        val newPhone = normalizedPhone.toRequestBody("text/plain".toMediaTypeOrNull())
        val oldPhone = normalizedPhone.toRequestBody("text/plain".toMediaTypeOrNull())
        var photoPart: MultipartBody.Part? = null
        // Without a photo, the part stays null.
        if (photo != null) {
            photoPart = MultipartBody.Part.createFormData(
                "photo",
                photo.name,
                photo.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
        }
        val surname = profile.surname.toRequestBody("text/plain".toMediaTypeOrNull())
        val disposable = clientApi.updateProfile(
            headers(context, profile, paramsMap),
            birth,
            clientId,
            current_time,
            email,
            name,
            newPhone,
            oldPhone,
            photoPart,
            patronymic,
            surname
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })
        // Kept in the shared container, so only dispose stops it.
        compositeDisposable.add(disposable)
    }

    /**
     * Suspend twin of updateProfileRequest with the same fields and normalisation. It returns
     * safeApiCall's RequestResult instead of calling a listener.
     */
    override suspend fun updateProfileRequest(
        profile: Profile,
        photo: File?
    ): RequestResult<UpdateProfileResponse> {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        paramsMap["birthday"] = profile.birth
        paramsMap["client_id"] = profile.clientId.trim { it <= ' ' }
        paramsMap["current_time"] = currentTime

        try {
            paramsMap["email"] = UriUtils.encode(profile.email)
            paramsMap["name"] = UriUtils.encode(profile.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val normalizedPhone = profile.phone.trim { it <= ' ' }.replace("\\D+".toRegex(), "")
        paramsMap["new_phone"] = normalizedPhone
        paramsMap["old_phone"] = normalizedPhone
        try {
            paramsMap["patronymic"] = UriUtils.encode(profile.patronymic)
            paramsMap["surname"] = UriUtils.encode(profile.surname)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val birth = profile.birth.toRequestBody("text/plain".toMediaTypeOrNull())
        val clientId = profile.clientId.toRequestBody("text/plain".toMediaTypeOrNull())
        val current_time = currentTime.toRequestBody("text/plain".toMediaTypeOrNull())
        val email = profile.email.toRequestBody("text/plain".toMediaTypeOrNull())
        val name = profile.name.toRequestBody("text/plain".toMediaTypeOrNull())
        val patronymic = profile.patronymic.toRequestBody("text/plain".toMediaTypeOrNull())
        val newPhone = normalizedPhone.toRequestBody("text/plain".toMediaTypeOrNull())
        val oldPhone = normalizedPhone.toRequestBody("text/plain".toMediaTypeOrNull())
        var photoPart: MultipartBody.Part? = null
        if (photo != null) {
            val photoBody = photo.asRequestBody("image/jpeg".toMediaTypeOrNull())
            photoPart = MultipartBody.Part.createFormData("photo", photo.name, photoBody)
        }
        val surname = profile.surname.toRequestBody("text/plain".toMediaTypeOrNull())

        return safeApiCall(Dispatchers.IO) {
            clientApi.updateProfileRequest(
                headers(context, profile, paramsMap),
                birth,
                clientId,
                current_time,
                email,
                name,
                newPhone,
                oldPhone,
                photoPart,
                patronymic,
                surname
            )
        }
    }

    /**
     * Rejects an order with a status id. The comment is optional; when present it is encoded for
     * the map only, and the call gets it raw or as null.
     */
    override fun rejectOrder(
        profile: Profile,
        statusId: String,
        comment: String?,
        orderId: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        if (comment != null) paramsMap["comment"] = UriUtils.encode(comment)
        paramsMap["current_time"] = currentTime
        paramsMap["order_id"] = orderId
        paramsMap["status_id"] = statusId
        val disposable = clientApi.rejectOrder(
            headers(context, profile, paramsMap),
            comment,
            currentTime,
            orderId,
            statusId
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Sends a tip of the given type and value for the order's worker. All values are sent
     * unencoded.
     */
    override fun sendTipForWorker(
        profile: Profile,
        orderId: String,
        type: String,
        value: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val currentTime = Date().time.toString() + ""
        paramsMap["client_id"] = profile.clientId
        paramsMap["client_phone"] = profile.phone
        paramsMap["current_time"] = currentTime
        paramsMap["order_id"] = orderId
        paramsMap["type"] = type
        paramsMap["value"] = value
        val disposable = clientApi.sendTipsForWorker(
            headers(context, profile, paramsMap),
            profile.clientId,
            profile.phone,
            currentTime,
            orderId,
            type,
            value
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Sends a chat message. The text is encoded in the map but passed raw to the call.
     */
    override suspend fun sendOrderChatMessage(
        profile: Profile,
        orderId: String,
        text: String
    ): RequestResult<SendOrderChatMessageResponse> {
        val currentTime = Date().time.toString() + ""
        val paramsMap = TreeMap<String, String>()
        paramsMap["current_time"] = currentTime
        paramsMap["order_id"] = orderId
        paramsMap["text"] = UriUtils.encode(text)
        return safeApiCall(Dispatchers.IO) {
            clientApi.sendOrderChatMessage(
                headers(context, profile, paramsMap),
                currentTime,
                orderId,
                text
            )
        }
    }

    /**
     * Loads one page of an order's chat. The page is sent as given, as text.
     */
    override suspend fun getOrderChatList(
        profile: Profile,
        page: String,
        orderId: String
    ): RequestResult<OrderChatListResponse> {
        val currentTime = Date().time.toString() + ""
        val paramsMap = TreeMap<String, String>()
        paramsMap["current_time"] = currentTime
        paramsMap["page"] = page
        paramsMap["order_id"] = orderId
        return safeApiCall(Dispatchers.IO) {
            clientApi.getOrderChatList(
                headers(context, profile, paramsMap),
                currentTime,
                page,
                orderId
            )
        }
    }

    /**
     * Disposes pending costing requests and leaves the container usable.
     */
    override fun cancelCostingOrderRequest() {
        costingOrderDisposable.clear()
    }

    /**
     * Requests cost estimates for several tariffs at once. Addresses are reduced to location
     * fields, tariffs go in as indexed keys, and the options selected for the order's own tariff
     * are sent for all of them.
     */
    override fun costingOrderRequest(
        profile: Profile,
        order: Order,
        addressList: List<Address>,
        tariffList: List<Tariff>,
        listener: RequestCallbackListener
    ) {
        val currentTime = Date().time.toString() + ""
        val paramsMap = TreeMap<String, String>()
        val bonusPayment = if ("SHOP" == order.orderType) {
            order.bonus
        } else {
            if (profile.paymentBonus == 1) profile.bonusValue.trim { it <= ' ' } else "0"
        }
        val orderTime = order.orderTime
        val jsonTariffs = JSONArray()
        val result = JSONObject()

        // Addresses
        for (address in addressList) {
            // Empty addresses are skipped. street comes from the street field only for the house
            // type and from the label otherwise, and no label, phone, comment or floor is sent.
            if (!address.isEmpty) {
                try {
                    val jsonAddress = JSONObject()
                    jsonAddress.put("city_id", profile.cityId)
                    jsonAddress.put("city", address.city)
                    val street = if ("house" == address.type) address.street else address.label
                    jsonAddress.put("street", street.replace("\\", "/"))
                    jsonAddress.put("house", address.house)
                    jsonAddress.put("housing", address.housing)
                    jsonAddress.put("porch", address.porch)
                    jsonAddress.put("apt", address.apt)
                    jsonAddress.put("lat", address.lat)
                    jsonAddress.put("lon", address.lon)
                    jsonTariffs.put(jsonAddress)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // The encoded {"address": [...]} string, or "" if encoding fails. Unlike
        // createOrderRequest, %5C is not removed here.
        val address = try {
            result.put("address", jsonTariffs)
            UriUtils.encode(result.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // Tariffs
        for (i in tariffList.indices) {
            // Each tariff becomes its own key by position, so two tariffs give tariff_id[0] and
            // tariff_id[1].
            val tariff = tariffList[i]
            paramsMap["tariff_id[$i]"] = tariff.tariffId
        }

        // Options for tariffs
        val additionalOptions = try {
            // Options come from order.tariffId only. An empty list or any failure gives "", which
            // is still sent.
            val options = tenantDao.getSelectedTariffOptionList(order.tariffId) ?: emptyList()
            val additionalOptionsArray = JSONArray()
            var additionalOptionObject: JSONObject
            for (tariffOption in options) {
                additionalOptionObject = JSONObject()
                additionalOptionObject.put("option_id", tariffOption.optionId)
                if (!tariffOption.parentId.isNullOrEmpty()) {
                    additionalOptionObject.put("parent_id", tariffOption.parentId)
                } else {
                    additionalOptionObject.put("quantity", tariffOption.count.toString() + "")
                }
                additionalOptionsArray.put(additionalOptionObject)
            }

            if (additionalOptionsArray.length() > 0) {
                try {
                    UriUtils.encode(additionalOptionsArray.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // Header map: the fixed fields plus the indexed tariff keys merged in by putAll. If
        // encoding the order time fails, order_time is missing from this map while the call still
        // gets the raw time.
        val map = TreeMap<String, String>().apply {
            put("additional_options", additionalOptions)
            put("address", address)
            put("bonus_payment", bonusPayment)
            put("city_id", profile.cityId)
            put("need_route_line", "0")
            put("current_time", currentTime)
            try {
                put("order_time", UriUtils.encode(orderTime))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            put("phone", profile.phone)
        }
        map.putAll(paramsMap)

        // paramsMap, which holds only the tariff keys, is passed as its own argument next to the
        // fixed fields.
        val disposable = clientApi.costingOrder(
            headers(context, profile, map),
            additionalOptions,
            address,
            bonusPayment,
            profile.cityId,
            currentTime,
            "0",
            orderTime,
            profile.phone,
            paramsMap
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        // Stored in costingOrderDisposable so cancelCostingOrderRequest can drop it.
        costingOrderDisposable.add(disposable)
    }

    /**
     * Sends the client's decision, as status, on one worker response identified by responseUUID.
     */
    override fun updateOrderOfferResponse(
        profile: Profile,
        status: String,
        orderId: String,
        responseUUID: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val current_time = Date().time.toString() + ""
        paramsMap["order_id"] = orderId
        paramsMap["current_time"] = current_time
        paramsMap["worker_response_uuid"] = responseUUID
        paramsMap["status"] = status
        paramsMap["phone"] = profile.phone
        val disposable = clientApi.updateOrderOfferResponse(
            headers(context, profile, paramsMap),
            current_time,
            orderId,
            profile.phone,
            status,
            responseUUID
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Asks for the outcome of an earlier offer update by its request id.
     */
    override fun updateOrderOfferResponseResult(
        profile: Profile,
        requestId: String,
        listener: RequestCallbackListener
    ) {
        val paramsMap = TreeMap<String, String>()
        val current_time = Date().time.toString() + ""
        paramsMap["current_time"] = current_time
        paramsMap["phone"] = profile.phone
        paramsMap["request_id"] = requestId
        val disposable = clientApi.updateOrderOfferResponseResult(
            headers(context, profile, paramsMap),
            current_time,
            profile.phone,
            requestId
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Changes an existing order's addresses and payment, and optionally its offered price. The
     * payment checks run before anything is sent and throw IllegalArgumentException on the
     * caller's thread, so no listener callback fires in that case.
     */
    override fun updateOrder(
        profile: Profile,
        order: Order,
        addressList: List<Address>,
        offeredPrice: String?,
        listener: RequestCallbackListener
    ) {
        val current_time = Date().time.toString() + ""
        val jsonArgs = JSONArray()
        val result = JSONObject()

        // Address
        for (address in addressList) {
            // Empty addresses are left out. Each kept one carries only location fields, with
            // street chosen as in costingOrderRequest.
            if (!address.isEmpty) {
                try {
                    val jsonAddress = JSONObject().apply {
                        put("city_id", profile.cityId)
                        put("city", address.city)
                        val street =
                            if ("house" == address.type) address.street else address.label
                        put("street", street.replace("\\", "/"))
                        put("house", address.house)
                        put("housing", address.housing)
                        put("porch", address.porch)
                        put("apt", address.apt)
                        put("lat", address.lat)
                        put("lon", address.lon)
                    }
                    jsonArgs.put(jsonAddress)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        // %5C is removed after encoding, as in createOrderRequest. A failure sends an empty
        // address.
        val address = try {
            result.put("address", jsonArgs)
            UriUtils.encode(result.toString()).replace("%5C", "")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // A null payment type stops the update with an exception.
        val payment = order.paymentType ?: throw IllegalArgumentException("Unknown payment type")

        var pan = ""
        var companyId = ""

        // CARD requires order.pan and CORP_BALANCE requires order.companyId, each throwing when
        // null. Any other payment type sends empty pan and company_id.
        when (payment) {
            "CARD" -> {
                pan = order.pan ?: throw IllegalArgumentException("Pan is not set")
            }

            "CORP_BALANCE" -> {
                companyId = order.companyId ?: throw IllegalArgumentException("Company id is not set")
            }
        }

        val paramsMap = TreeMap<String, String>()
        paramsMap["address"] = address
        // client_offered_price is present only when given.
        offeredPrice?.let { paramsMap["client_offered_price"] = it }
        paramsMap["company_id"] = companyId
        paramsMap["current_time"] = current_time
        paramsMap["order_id"] = order.orderId
        paramsMap["pan"] = pan
        paramsMap["payment"] = payment
        paramsMap["phone"] = profile.phone
        val disposable = clientApi.updateOrder(
            headers(context, profile, paramsMap),
            address,
            offeredPrice,
            companyId,
            current_time,
            order.orderId,
            pan,
            payment,
            profile.phone
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Asks for the result of an update by its id, which is sent as update_id.
     */
    override fun updateOrderResult(profile: Profile, requestId: String, listener: RequestCallbackListener) {
        val paramsMap = TreeMap<String, String>()
        val current_time = Date().time.toString() + ""
        paramsMap["current_time"] = current_time
        paramsMap["phone"] = profile.phone
        paramsMap["update_id"] = requestId
        val disposable = clientApi.updateOrderResult(
            headers(context, profile, paramsMap),
            current_time,
            profile.phone,
            requestId
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Clears and disposes the two private containers, then lets the base class dispose its own. A
     * disposed CompositeDisposable disposes anything added later at once, so price or costing
     * requests made after this are disposed as soon as they are added.
     */
    override fun dispose() {
        // The isDisposed check makes repeated calls do nothing for these two containers.
        if (orderPriceDisposable.isDisposed.not()) {
            orderPriceDisposable.clear()
            orderPriceDisposable.dispose()
        }
        if (costingOrderDisposable.isDisposed.not()) {
            costingOrderDisposable.clear()
            costingOrderDisposable.dispose()
        }
        super.dispose()
    }

    /**
     * Unpacks a response on the main thread. A code other than 0 always becomes onError with the
     * response's info and code. With code 0, each response type passes its own part of the result,
     * and a response type not listed here gets no callback at all.
     */
    override fun handleResponse(listener: RequestCallbackListener, response: BaseResponse) {
        if (response.code == 0) {
            when (response) {
                is CostingOrderResponse -> {
                    listener.onSuccess(response.result!!)
                }

                is UpdateProfileResponse -> if (response.result != null) {
                    listener.onSuccess(response.result)
                } else listener.onError(
                    ResponseError(
                        response.info,
                        response.code
                    )
                )

                is OrderInfoResponse -> if (response.result != null) {
                    // Only the orderInfo part of the result reaches the listener.
                    val orderInfo = response.result.orderInfo
                    listener.onSuccess(orderInfo!!)
                } else listener.onError(
                    ResponseError(
                        response.info,
                        response.code
                    )
                )

                is OrderListResponse -> if (response.result != null) {
                    // The listener gets the orders list, not the whole result.
                    listener.onSuccess(response.result.orders)
                } else listener.onError(
                    ResponseError(
                        response.info,
                        response.code
                    )
                )

                is PrepareOrderResponse -> if (response.result != null) {
                    // Only the costResult part is passed on.
                    listener.onSuccess(response.result.costResult!!)
                } else listener.onError(
                    ResponseError(
                        response.info,
                        response.code
                    )
                )

                is CreateOrderResponse -> if (response.result != null) {
                    // For a created order, the whole result object is passed.
                    listener.onSuccess(response.result)
                } else listener.onError(
                    ResponseError(
                        response.info,
                        response.code
                    )
                )

                is OfferWorkerListResponse -> {
                    listener.onSuccess(response.result)
                }

                is RejectOrderResponse -> {
                    listener.onSuccess(response.result!!.rejectResult)
                }

                is UpdateWorkerOfferResponse -> {
                    listener.onSuccess(response.result)
                }

                is UpdateWorkerOfferResponseResult -> {
                    listener.onSuccess(response.result)
                }

                is UpdateOrderResponse -> {
                    listener.onSuccess(response.result)
                }

                is UpdateOrderResponseResult -> {
                    listener.onSuccess(response.result)
                }

                is OrderRatingResponse -> {
                    // A missing result or responseResult is reported as 0.
                    listener.onSuccess(response.result?.responseResult ?: 0)
                }

                is WorkerTipsResponse -> {
                    // A missing tip value is reported as 0.
                    listener.onSuccess(response.result?.tipForWorker ?: 0)
                }
            }
        } else listener.onError(
            ResponseError(
                response.info,
                response.code
            )
        )
    }
}
