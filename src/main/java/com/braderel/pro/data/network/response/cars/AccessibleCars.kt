/*
 * One accessible-car entry pairing a model with its brand, both optional.
 */
package com.braderel.pro.data.network.response.cars

import com.google.gson.annotations.SerializedName

data class AccessibleCars(
        @SerializedName("model")
        val model: Model? = null,
        @SerializedName("brand")
        val brand: Brand? = null
)
