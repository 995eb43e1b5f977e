/*
 * Pricing for a tariff area, read from snake_case JSON keys into nullable strings: a minimum
 * price, a second minimum price, further rates, their unit and an additional further rate.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class TariffArea(
    @SerializedName("second_min_price")
    val secondMinPrice: String? = null,
    @SerializedName("min_price")
    val minPrice: String? = null,
    @SerializedName("further_rates")
    val furtherRates: String? = null,
    @SerializedName("further_rates_unit")
    val furtherRatesUnit: String? = null,
    @SerializedName("further_rates_additional")
    val furtherRatesAdditional: String? = null
)
