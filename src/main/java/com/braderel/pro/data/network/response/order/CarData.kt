package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The car and driver assigned to an order. car_time is the minutes left until the car arrives.
 */
data class CarData(

    @field:SerializedName("car_description")
    val carDescription: String? = null,

    @field:SerializedName("driver_fio")
    val driverFio: String? = null,

    @field:SerializedName("driver_phone")
    val driverPhone: String? = null,

    @field:SerializedName("driver_photo")
    val driverPhoto: String? = null,

    @field:SerializedName("car_photo")
    val carPhoto: String? = null,

    @field:SerializedName("car_lat")
    val carLat: Double? = null,

    @field:SerializedName("car_lon")
    val carLon: Double? = null,

    val degree: Float? = null,

    @field:SerializedName("car_time")
    val carTime: Int? = null,

    val raiting: Double? = null
)
