/*
 * Maps a JSON object whose snake_case keys are bound through SerializedName, and only acceptResult
 * has a non-null Kotlin type.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class AcceptResult(
    @SerializedName("need_profile")
    val needProfile: Int? = null,
    @SerializedName("client_profile")
    val clientProfile: AcceptedProfile? = null,
    @SerializedName("bonus_system")
    val bonusSystem: BonusSystem? = null,
    @SerializedName("accept_result")
    val acceptResult: Int
)
