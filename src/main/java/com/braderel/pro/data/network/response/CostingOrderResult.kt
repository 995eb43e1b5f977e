package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * Prices of every tariff for one route. summary_time is in minutes, summary_distance in km.
 */
data class CostingOrderResult(
    val general: General? = null,
    @SerializedName("tariffs")
    val tariffList: List<TariffsItem> = emptyList()
) {
    data class General(
        @SerializedName("summary_time")
        val summaryTime: Double = 0.0,
        @SerializedName("summary_distance")
        val summaryDistance: Double = 0.0
    )
}
