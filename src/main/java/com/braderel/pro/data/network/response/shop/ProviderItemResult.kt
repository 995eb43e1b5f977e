/*
 * Gson model of one provider item's details: images, types, additives, properties, type counts and
 * favorite state.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * properties and isFavorite are var, so they can be reassigned after parsing.
 */
data class ProviderItemResult(
    val id: String,
    val name: String? = null,
    val badge: Badge? = null,
    val description: String? = null,
    val images: List<String> = emptyList(),
    val types: List<TypesItem?> = emptyList(),
    val additive: List<AdditiveItem?> = emptyList(),
    var properties: List<PropertiesItem?>? = null,
    @SerializedName("type_counts") val typeCounts: TypeCounts? = null,
    @SerializedName("is_favorite") var isFavorite: Int? = null
)
