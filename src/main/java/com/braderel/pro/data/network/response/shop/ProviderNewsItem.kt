package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * A news or promo item; active_from is when it was published.
 */
data class ProviderNewsItem(
    val id: String? = null,
    @SerializedName("active_from")
    val activeFrom: String? = null,
    val name: String? = null,
    val description: String? = null,
    val logo: String? = null
)
