package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A delivery time slot offered for a shop order, and the one chosen for the order.
 *
 * @property type kind of slot; the picker shows slots of one type only
 * @property soonTime minutes until the earliest delivery, for "as soon as possible" slots
 */
@Entity(tableName = "ordertimeintervalentity")
data class OrderTimeInterval(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var orderId: Long = 0,
    var providerAddressId: String? = null,
    var intervalId: String? = null,
    var date: String? = null,
    var value: String? = null,
    var type: String? = null,
    var soonTime: String? = null,
    var time: String? = null
) {
    /**
     * An id unique over days: the slot's date and value, e.g. "12.05.2024_10:00-11:00".
     */
    fun generateUniqueId(): String = "${date}_$value"
}
