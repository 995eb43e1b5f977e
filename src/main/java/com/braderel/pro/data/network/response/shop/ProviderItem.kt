/*
 * Gson model of a shop provider or catalog entry. SerializedName maps its snake_case JSON keys to
 * camelCase properties. Entries nest through the items list, so one response can carry a tree of
 * providers and their children. Sums, costs and times stay strings.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also makes a no-arg constructor, and keys absent from
 * the JSON keep these defaults, such as "1" for both pre-order fields.
 */
data class ProviderItem(
    val address: List<ProviderAddressItem?> = emptyList(),
    val block: String? = null,
    val sort: String? = null,
    val name: String? = null,
    val badge: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val id: String = "",
    val items: List<ProviderItem> = emptyList(),
    @SerializedName("average_cooking_time") val averageCookingTime: String? = null,
    @SerializedName("average_delivery_time") val averageDeliveryTime: String? = null,
    @SerializedName("catalog_type") val catalogType: String? = null,
    @SerializedName("cutlery_cost") val cutleryCost: String? = null,
    @SerializedName("min_order_sum") val minOrderSum: String = "",
    @SerializedName("add_cutlery") val addCutlery: String = "",
    @SerializedName("pre_order") val allowPreOrder: String = "1",
    @SerializedName("pre_order_time") val preOrderTime: String = "1",
    @SerializedName("promo_image") val promoImage: String? = null,
    @SerializedName("items_image_format") val itemsImageFormat: String? = null,
    @SerializedName("tenant_id") val tenantId: String? = null,
    @SerializedName("badge_id") val badgeId: String? = null,
    @SerializedName("provider_id") val providerId: String? = null
)
