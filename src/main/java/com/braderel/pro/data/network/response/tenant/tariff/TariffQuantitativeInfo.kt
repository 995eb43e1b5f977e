/*
 * Per-unit tariff details from JSON: a unit name, a title and a unit price, all nullable strings.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class TariffQuantitativeInfo(
    @SerializedName("unit_name")
    val unitName: String? = null,
    val title: String? = null,
    @SerializedName("unit_price")
    val unitPrice: String? = null
)
