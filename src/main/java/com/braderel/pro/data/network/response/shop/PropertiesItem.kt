/*
 * Describes one product property parsed by Gson, pairing its property_id with the list of
 * selectable options.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * propertyOptions defaults to an empty list when this is constructed in Kotlin.
 */
data class PropertiesItem(val name: String? = null,
                          @SerializedName("property_id")
                          val propertyId: String,
                          @SerializedName("property_options")
                          val propertyOptions: List<PropertyOptionsItem> = listOf(),
)
