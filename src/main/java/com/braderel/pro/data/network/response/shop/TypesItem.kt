/*
 * Describes one product type, with its cost, discount, nutrition values and remainders held as
 * strings or a list; Gson maps the snake_case JSON keys through SerializedName.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

data class TypesItem(
    val id: String,
    val name: String? = null,
    val cost: String? = null,
    val description: String? = null,
    @SerializedName("description_measure") val descriptionMeasure: String? = null,
    @SerializedName("cost_discount") val costDiscount: String? = null,
    @SerializedName("type_cost_discount_percent") val typeDiscountShowValue: String? = null,
    val kcal: String? = null,
    @SerializedName("energy_value") val energyValue: String? = null,
    val proteins: String? = null,
    val fat: String? = null,
    val carbohydrates: String? = null,
    val remainders: List<RemaindersItem>? = null,
)
