/*
 * Gson maps one named bonus and its numeric value, and either one may be null.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class PersonalBonusItem(

    @SerializedName("bonus_name")
    val bonusName: String? = null,

    @SerializedName("bonus_value")
    val bonusValue: Double? = null
)
