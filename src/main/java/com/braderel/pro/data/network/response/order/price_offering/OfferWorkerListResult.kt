/*
 * Holds one worker's offer as read by Gson, with snake_case JSON keys mapped onto camelCase
 * properties through SerializedName. Every field is nullable with a null default except
 * remainingTimeSec, so callers must handle missing values.
 */
package com.braderel.pro.data.network.response.order.price_offering

import com.google.gson.annotations.SerializedName

/**
 * Distance, rating and ttl need no SerializedName because their JSON keys already match the
 * property names; orderPrice arrives as a string, not a number.
 */
data class OfferWorkerListResult(
    @SerializedName("offer_sec")
    val offerSec: Int? = null,
    @SerializedName("worker_second_name")
    val workerSecondName: String? = null,
    val distance: Int? = null,
    val rating: Double? = null,
    val ttl: Int? = null,
    @SerializedName("worker_callsign")
    val workerCallSign: Int? = null,
    @SerializedName("worker_photo_url")
    val workerPhotoUrl: String? = null,
    @SerializedName("worker_name")
    val workerName: String? = null,
    @SerializedName("created_at")
    val createdAt: Int? = null,
    @SerializedName("order_price")
    val orderPrice: String? = null,
    @SerializedName("worker_response_uuid")
    val workerResponseUuid: String? = null,
    @SerializedName("remaining_time_sec")
    val remainingTimeSec: Int = 0,
    @SerializedName("worker_id")
    val workerId: String? = null,
    @SerializedName("worker_last_name")
    val workerLastName: String? = null,
    @SerializedName("car_info")
    val carInfo: String? = null,
    @SerializedName("time_to_client")
    val timeToClient: Int? = null
)
