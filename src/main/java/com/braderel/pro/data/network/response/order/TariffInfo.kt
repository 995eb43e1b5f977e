package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The tariff a shop price was computed for.
 */
data class TariffInfo(
    @SerializedName("tariff_id")
    val tariffId: String? = null
)
