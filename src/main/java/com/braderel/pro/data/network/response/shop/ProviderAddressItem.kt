package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * A pickup point of a provider with its working period ("09:00-21:00") and delivery zones. lat and
 * lon arrive as strings.
 */
data class ProviderAddressItem(
    val id: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    @SerializedName("is_address_enabled")
    val isAddressEnabled: Boolean? = null,
    @SerializedName("disabled_orders_description")
    val disabledOrdersDescription: String? = null,
    @SerializedName("delivery_type")
    val deliveryType: List<String> = emptyList(),
    @SerializedName("is_working_now")
    val isWorkingNow: Boolean? = null,
    val label: String? = null,
    val city: String? = null,
    val street: String? = null,
    val house: String? = null,
    val housing: String? = null,
    val period: String? = null,
    @SerializedName("period_text")
    val periodText: String? = null,
    val porch: String? = null,
    val polygons: List<ProviderPolygonsResponse>? = null
)
