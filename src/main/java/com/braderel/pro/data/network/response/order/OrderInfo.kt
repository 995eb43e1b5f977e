/*
 * Holds one order as Gson parses it. The field annotations bind the snake_case keys to camelCase
 * properties, and nested objects arrive as their own classes: payment, tariff, car, route,
 * settings, client and cart. Missing keys keep their defaults: orderId and statusId become 0,
 * statusGroup becomes "new", the times become 0 and the address list becomes empty. Prices and
 * costs stay strings as sent. Because timeOffset is in seconds, an offset of 10800 puts the city's
 * local time three hours ahead of UTC for the same orderTime.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The current state of one order, as get_order_info returns it. Times are epoch seconds;
 * time_offset is the city's offset from UTC in seconds.
 */
data class OrderInfo(

    @field:SerializedName("order_id")
    val orderId: Int = 0,

    @field:SerializedName("order_number")
    val orderNumber: String? = null,

    @field:SerializedName("order_type")
    val orderType: String? = null,

    @field:SerializedName("city_id")
    val cityId: Int? = null,

    @field:SerializedName("order_time")
    val orderTime: Long = 0,

    @field:SerializedName("time_offset")
    val timeOffset: Long = 0,

    @field:SerializedName("status_group")
    val statusGroup: String = "new",

    @field:SerializedName("status_id")
    val statusId: Int = 0,

    @field:SerializedName("status_name")
    val statusName: String? = null,

    @field:SerializedName("status_description")
    val statusDescription: String? = null,

    @field:SerializedName("predv_price")
    val predvPrice: String? = null,

    @field:SerializedName("summary_cost")
    val summaryCost: String? = null,

    @field:SerializedName("realtime_price")
    val realtimePrice: String? = null,

    @field:SerializedName("client_offered_price")
    val offeredPrice: String? = null,

    @field:SerializedName("detail_cost_info")
    val detailCostInfo: DetailCostInfo? = null,

    @field:SerializedName("current_order_fine")
    val currentOrderFine: String? = null,

    @field:SerializedName("order_report_link")
    val orderReportLink: String? = null,

    val rating: Int? = null,

    @field:SerializedName("waiting_prepayment")
    val waitingPrepayment: Int? = null,

    val payment: Payment? = null,

    val tariff: Tariff? = null,

    @field:SerializedName("car_data")
    val carData: CarData? = null,

    @field:SerializedName("route_info")
    val routeInfo: RouteInfo? = null,

    val settings: OrderSettings? = null,

    val client: Client? = null,

    val cart: Cart? = null,

    val address: List<AddressItem> = emptyList()
) {
    // Reads only summary_cost from inside detail_cost_info. It is kept apart from the top-level
    // summaryCost key, and both stay strings.
    data class DetailCostInfo(
        @field:SerializedName("summary_cost")
        val summaryCost: String? = null
    )

    /**
     * The route as [latitude, longitude] pairs.
     */
    data class RouteInfo(
        val route: List<List<Double>>? = null
    )
}
