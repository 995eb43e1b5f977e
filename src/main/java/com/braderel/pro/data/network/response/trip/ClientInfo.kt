/*
 * Holds one client's booking on a trip as Gson reads it: tariff and payment details, seats,
 * passenger names, chosen options and the ClientSegment they ride. All properties but segment and
 * options have private setters, so outside code only reads them while Gson writes the fields by
 * reflection.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

class ClientInfo {
    var comment: String? = null
        private set

    @SerializedName("passenger_tariff_id")
    var tariffId: String? = null
        private set

    @SerializedName("passenger_tariff_name")
    var tariffName: String? = null
        private set

    @SerializedName("payment_status")
    var paymentStatus: String? = null
        private set

    @SerializedName("tariff")
    var tariff: SegmentTariffItem? = null
        private set

    @SerializedName("payment")
    var payment: String? = null
        private set

    @SerializedName("seats")
    var seats: String? = null
        private set

    /**
     * passenger and the three passenger name fields are Any?, so Gson returns whatever JSON type
     * arrives, such as a String, a Double or a map, and callers must check the type.
     */
    @SerializedName("passenger")
    var passenger: Any? = null
        private set

    @SerializedName("passenger_segment_tariff_id")
    var segmentTariffId: String? = null
        private set

    /**
     * segment has no default, so reading it when the JSON lacked "segment" throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("segment")
    lateinit var segment: ClientSegment

    @SerializedName("passenger_last_name")
    var passengerLastName: Any? = null
        private set

    @SerializedName("passenger_second_name")
    var passengerSecondName: Any? = null
        private set

    @SerializedName("passenger_name")
    var passengerName: Any? = null
        private set

    val options: List<TripOptionsItem> = listOf()
}
