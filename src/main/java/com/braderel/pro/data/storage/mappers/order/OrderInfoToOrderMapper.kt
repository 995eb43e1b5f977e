/*
 * Builds a cached Order from a full order-info response. It first points the shared formatter at
 * the order's own time zone, derived from the offset in seconds, and then formats the order time
 * with it. Next it copies status, route, car, payment, order type, tariff, settings and cost. The
 * addresses go to the injected address mapper. The formatter's zone is reset on every call, so
 * each formatted time follows that order's offset.
 */
package com.braderel.pro.data.storage.mappers.order

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.storage.EntityMapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class OrderInfoToOrderMapper(
    private val addressItemToAddressMapper: AddressItemToAddressMapper
): EntityMapper<OrderInfo, Order> {

    private val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    override fun responseToCached(item: OrderInfo): Order {
        // The offset in hours, keeping any fraction of an hour
        val timeOffset = item.timeOffset.toDouble() / 3600
        // Whole hours of the absolute offset; the minutes are taken from the remainder below: an
        // offset of 10800 gives "3" and the zone "GMT+3:00".
        val timeOffsetString = (abs(item.timeOffset) / 3600).toString()
        formatter.timeZone =
            if (timeOffset == 0.0)
                // Only a zero offset maps to plain GMT.
                TimeZone.getTimeZone("GMT")
            else
                timeOffsetString.let {
                    // Leftover minutes, zero-padded: 19800 gives hours 5 and remainder 1800, so
                    // "30" and the zone GMT+5:30; -12600 gives GMT-3:30.
                    val left = ((abs(item.timeOffset) % 3600) / 60).toString().padStart(2, '0')
                    TimeZone.getTimeZone("GMT" + (if (timeOffset > 0) "+" else "-") + it + ":" + left)
                }
        // orderTime is in seconds, and Date needs milliseconds.
        val date = Date(item.orderTime * 1000L)

        val order = Order()
        order.orderId = item.orderId.toString()
        order.orderNumber = item.orderNumber ?: ""
        // createTime keeps epoch milliseconds, while orderTime keeps the formatted local text.
        order.createTime = date.time
        order.orderTime = formatter.format(date)
        order.status = item.statusGroup
        order.statusId = item.statusId.toString()
        order.statusLabel = item.statusName ?: ""
        order.statusDescription = item.statusDescription
        if (order.status == "rejected") {
            order.statusDescription = item.statusDescription
        } else if (order.status == "completed") {
            // Only completed orders take a fixed cost from predvPrice.
            order.fixCost = item.predvPrice
        }

        val route = item.routeInfo?.route ?: emptyList()
        if (route.isNotEmpty()) {
            // Each point is read as latitude at index 0 and longitude at index 1, and a point with
            // fewer than two values throws. An empty or missing route leaves routeList untouched.
            order.routeList = route.map { LatLng(it[0], it[1]) }
        }

        val carData = item.carData
        if (carData != null) {
            order.car = carData.carDescription ?: ""
            order.driver = carData.driverFio ?: ""
            // Which photo is shown for the order: the driver's or the car's
            val photoType = "driver_photo"
            if (photoType == "driver_photo") {
                order.photo = carData.driverPhoto ?: ""
            } else if (photoType == "car_photo") {
                order.photo = carData.carPhoto ?: ""
            }
            // Missing coordinates and heading default to zero.
            order.carObject = Car(
                carData.carLat ?: 0.0,
                carData.carLon ?: 0.0,
                carData.degree ?: 0f
            )
        } else {
            // Without car data, car, driver and photo keep their defaults.
            order.carObject = null
        }

        val payment = item.payment
        if (payment != null) {
            order.paymentType = payment.type
            val paymentId = payment.paymentId
            // A non-empty id goes to pan for CARD and to companyId for CORP_BALANCE, and other
            // types store neither.
            if (!paymentId.isNullOrEmpty()) {
                if (payment.type == "CARD") {
                    order.pan = paymentId
                } else if (payment.type == "CORP_BALANCE") {
                    order.companyId = paymentId
                }
            }
        }

        // An offered price only changes the type for new orders; otherwise the response's order
        // type is kept.
        order.orderType = if (!item.offeredPrice.isNullOrEmpty()) {
            if (order.status == "new")
                "TAXI_OFFERED"
            else
                item.orderType
        } else item.orderType

        order.tariffId = item.tariff?.tariffId ?: ""
        order.tariffName = item.tariff?.name
        order.deliveryType = item.cart?.deliveryType
        order.cityId = item.cityId?.toString()
        order.settings = com.braderel.pro.data.model.order.OrderSettings(
            item.settings?.showOrderChat == 1)
        val detailCostInfo = item.detailCostInfo
        // The detailed cost summary, when present, takes precedence over the top-level
        // summaryCost.
        order.summaryCost = if (detailCostInfo != null) detailCostInfo.summaryCost else item.summaryCost
        order.addresses = addressItemToAddressMapper.responseToCachedList(item.address)
        return order
    }
}
