/*
 * Gson model of a boat offered for an order; every field is nullable, so readers check before use.
 */
package com.braderel.pro.data.network.response.boats

import com.google.gson.annotations.SerializedName

/**
 * A boat that can be rented for an order.
 */
data class BoatForOrder(
    val id: Int? = null,
    val name: String? = null,
    val captain: Captain? = null,
    val photo: List<String>? = null,
    val rent: Rent? = null,
    val capacity: Int? = null,
    @SerializedName("available_from")
    val availableFrom: String? = null
) {
    /**
     * Wraps rent_cost as a string price, so reading it goes through rent and then rentCost, both
     * nullable.
     */
    data class Rent(
        @SerializedName("rent_cost")
        val rentCost: String? = null
    )
}
