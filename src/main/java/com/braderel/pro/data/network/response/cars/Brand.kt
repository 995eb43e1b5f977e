/*
 * Names and identifies a car brand; either value may be absent.
 */
package com.braderel.pro.data.network.response.cars

import com.google.gson.annotations.SerializedName

data class Brand(
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("id")
        val id: Int? = null
)
