/*
 * Describes one city from JSON: coordinates and id as strings, a currency with minor unit,
 * reception area as nested float lists, and optional contacts.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

data class CityListItem(
    @SerializedName("city_lat") val cityLat: String,
    @SerializedName("city_name") val cityName: String,
    @SerializedName("minor_unit") val minorUnit: Int = 0,
    @SerializedName("city_lon") val cityLon: String,
    @SerializedName("city_id") val cityId: String,
    @SerializedName("city_reseption_area") val cityReseptionArea: List<List<Float>>,
    val currency: String,
    val contacts: List<CityContactsResponse>? = null
)
