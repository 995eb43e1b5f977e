/*
 * Builds a lighter Order from an order-list entry. It uses the same zone derivation, status rules
 * and order-type choice as the full-info mapping, but a null offset or time counts as zero and
 * fewer fields are copied. The formatter's zone is set on each call before the order time is
 * formatted.
 */
package com.braderel.pro.data.storage.mappers.order

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.response.order.OrderListItem
import com.braderel.pro.data.storage.EntityMapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class OrderListItemToOrderMapper(
    private val addressItemToAddressMapper: AddressItemToAddressMapper
): EntityMapper<OrderListItem, Order> {

    private val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    override fun responseToCached(item: OrderListItem): Order {
        val order = Order()
        order.orderId = item.orderId.toString()
        order.orderNumber = item.orderNumber ?: ""

        // The offset in seconds is converted to fractional hours
        val timeOffset = (item.timeOffset ?: 0L) / 3600.0
        // A null offset counts as zero and gives GMT; -7200 gives "GMT-2:00", and the minutes come
        // from the remainder of the offset.
        val timeOffsetString = abs(timeOffset).toString()
        formatter.timeZone =
            if (timeOffset == 0.0)
                TimeZone.getTimeZone("GMT")
            else
                timeOffsetString.substring(0, timeOffsetString.indexOf(".")).let {
                    // With -5400, the remainder 1800 gives "30", so the zone is GMT-1:30.
                    val left = ((abs(item.timeOffset ?: 0L) % 3600) / 60).toString().padStart(2, '0')
                    TimeZone.getTimeZone("GMT" + (if (timeOffset > 0) "+" else "-") + it + ":" + left)
                }
        // A null order time gives the epoch start, shown in the order's zone.
        val date = Date((item.orderTime ?: 0L) * 1000)

        order.createTime = date.time
        order.orderTime = formatter.format(date)
        order.status = item.statusGroup
        order.statusId = item.statusId.toString()
        order.statusLabel = item.statusName ?: ""
        if (order.status == "rejected") {
            order.statusDescription = item.statusDescription
        } else if (order.status == "completed") {
            order.fixCost = item.predvPrice
        }
        // Only the payment type is copied, so no card or company id is stored.
        order.paymentType = item.payment?.type
        order.orderType = if (!item.clientOfferedPrice.isNullOrEmpty()) {
            if (order.status == "new")
                "TAXI_OFFERED"
            else
                item.orderType
        } else item.orderType
        order.tariffName = item.tariff?.name
        // Taken straight from the entry, with no detailed cost to prefer.
        order.summaryCost = item.summaryCost
        order.deliveryType = item.cart?.deliveryType
        order.addresses = addressItemToAddressMapper.responseToCachedList(item.address)
        return order
    }
}
