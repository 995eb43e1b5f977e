/*
 * Option attached to a tariff, with optional nested sub-options; price stays a string, while
 * tariffId and maxQuantity default to 0 and 1 when their keys are absent.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class TariffOptionResponse(
    @SerializedName("option_id")
    val optionId: Int? = null,
    @SerializedName("tariff_id")
    val tariffId: Int  = 0,
    val price: String? = null,
    val name: String? = null,
    @SerializedName("max_quantity")
    val maxQuantity: Int = 1,
    val required: Int? = null,
    val logo: String? = null,
    val nested: List<NestedOptionResponse>? = null,
)
