package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.order.OrderSettings
import com.google.android.gms.maps.model.LatLng

/**
 * An order of any type (TAXI, TAXI_OFFERED, SHOP, BOAT, TRIP), kept locally while it is composed
 * ("temp" status) and while it is tracked.
 *
 * temp and active follow status: a "temp" order is still being composed, and an order that was
 * sent and is not completed or rejected yet is active.
 */
@Entity(tableName = "orderentity")
class Order() {

    constructor(status: String) : this() {
        this.status = status
    }

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var orderId: String = ""
    var orderNumber: String = ""
    @ColumnInfo(name = "type")
    var orderType: String? = null
    var uuid: String? = null
    var cityId: String? = null

    var status: String = BusinessConstants.STATUS_TEMP
        set(value) {
            field = value
            temp = value == BusinessConstants.STATUS_TEMP
            active = !temp && value !in BusinessConstants.STATUSES_FINISHED
        }
    var statusId: String = ""
    var statusLabel: String = ""
    var statusDescription: String? = null

    var temp: Boolean = true
    var active: Boolean = false
    var removed: Boolean = false

    var createTime: Long = 0
    var orderTime: String = ""
    var orderTimeInterval: String? = null

    var tariffId: String = ""
    var tariffName: String? = null
    var tariffType: String? = null

    var paymentType: String? = null
    var pan: String? = null
    var companyId: String? = null
    var bonus: String = "0"
    var promo: String = ""
    var comment: String = ""

    var summaryCost: String? = null
    var cost: String? = null
    var fixCost: String? = null
    var deliveryCost: Double = 0.0
    var deliveryType: String? = null
    var providerAddressId: String? = null

    var car: String = ""
    var driver: String = ""
    var photo: String = ""
    @Ignore var carObject: Car? = null
    @Ignore var routeList: List<LatLng>? = null
    @Ignore var settings: OrderSettings? = null

    @Ignore var addresses: List<Address> = emptyList()
    @Ignore var passenger: Passenger? = null

    override fun toString(): String {
        return "Order(id=$id, orderId='$orderId', orderNumber='$orderNumber', orderType=$orderType, " +
                "status='$status', statusId='$statusId', tariffId='$tariffId', paymentType=$paymentType, " +
                "summaryCost=$summaryCost, addresses=$addresses)"
    }
}
