/*
 * Screen configuration keyed by type_screen, with blocks defaulting to empty and optional city
 * entries.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

class FirstScreenConfiguration(
    @SerializedName("type_screen") val screenType: String,
    val blocks: List<FirstScreenBlock> = emptyList(),
    val city: List<FirstScreenCity>? = null
)
