/*
 * Describes one order as it appears in an order list reply, read from JSON by Gson. Properties
 * without an annotation take their JSON key from the property name; the others are matched through
 * SerializedName on the backing field.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor. Gson
 * can build the object through it, which leaves keys missing from the JSON at their defaults, such
 * as statusGroup "new" and orderId and statusId 0. Fields typed Any keep whatever JSON shape
 * arrives.
 */
data class OrderListItem(

    val address: List<AddressItem> = emptyList(),

    val cart: Cart? = null,

    val client: Client? = null,

    val fines: Any? = null,

    val payment: Payment? = null,

    val rating: Any? = null,

    val tariff: Tariff? = null,

    @field:SerializedName("status_description")
    val statusDescription: String? = null,

    @field:SerializedName("client_company")
    val clientCompany: Any? = null,

    @field:SerializedName("client_offered_price")
    val clientOfferedPrice: String? = null,

    @field:SerializedName("time_offset")
    val timeOffset: Long? = null,

    @field:SerializedName("status_group")
    val statusGroup: String = "new",

    @field:SerializedName("status_name")
    val statusName: String? = null,

    @field:SerializedName("order_number")
    val orderNumber: String? = null,

    @field:SerializedName("order_time")
    val orderTime: Long? = null,

    @field:SerializedName("predv_price")
    val predvPrice: String? = null,

    @field:SerializedName("finish_time")
    val finishTime: Long? = null,

    @field:SerializedName("summary_cost")
    val summaryCost: String? = null,

    @field:SerializedName("status_id")
    val statusId: Int = 0,

    @field:SerializedName("car_data")
    val carData: CarData? = null,

    @field:SerializedName("order_id")
    val orderId: Int = 0,

    @field:SerializedName("order_type")
    val orderType: String? = null,

    @field:SerializedName("city_id")
    val cityId: Int? = null,

    @field:SerializedName("realtime_price")
    val realtimePrice: String? = null
)
