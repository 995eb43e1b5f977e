/*
 * Holds one shop product as parsed from a JSON response by Gson, whose SerializedName annotations
 * map snake_case keys onto these properties. Nested badge, property, count and remainder objects
 * are parsed into their own types, while prices, flags and identifiers stay strings.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null with no default; the rest are nullable or default to an empty list, and the
 * JSON key type_cost_discount_percent fills typeDiscountShowValue.
 */
data class ProductItem(
    var id: String,
    var name: String? = null,

    var badge: Badge? = null,
    var description: String? = null,
    var images: List<String> = listOf(),
    var properties: List<PropertiesItem?>? = null,

    @SerializedName("type_name")
    var typeName: String? = null,
    @SerializedName("button_opens_product")
    var shouldOpenProduct: String? = null,
    @SerializedName("provider_id")
    var providerId: String? = null,
    @SerializedName("section_id")
    var sectionId: String? = null,
    @SerializedName("type_cost")
    var typeCost: String? = null,
    @SerializedName("type_cost_discount")
    var typeCostDiscount: String? = null,
    @SerializedName("type_cost_discount_percent")
    var typeDiscountShowValue: String? = null,
    @SerializedName("type_counts")
    val typeCounts: TypeCounts? = null,
    @SerializedName("type_description")
    var typeDescription: String? = null,
    @SerializedName("type_description_measure")
    val typeDescriptionMeasure: String? = null,
    @SerializedName("type_id")
    var typeId: String? = null,

    val remainders: List<RemaindersItem?>? = null,
)
