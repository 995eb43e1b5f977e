/*
 * Pairs a city id with a tariff id, both required, plus optional tariff name and provider id.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

class FirstScreenCity(
    @SerializedName("city_id") val cityId: String,
    @SerializedName("tariff_id") val tariffId: String,
    @SerializedName("tariff_name") val tariffName: String? = null,
    @SerializedName("provider_id") val providerId: String? = null
)
