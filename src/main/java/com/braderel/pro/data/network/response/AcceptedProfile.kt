package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * The client profile returned by accept_password. personal_bonus is always a list, possibly empty.
 */
data class AcceptedProfile(
    @SerializedName("client_id")
    val clientId: Long = 0,
    val name: String? = null,
    val surname: String? = null,
    val patronymic: String? = null,
    val birth: String? = null,
    val photo: String? = null,
    val email: String? = null,
    @SerializedName("personal_balance")
    val personalBalance: SendSmsPersonalBalance? = null,
    @SerializedName("personal_bonus")
    val personalBonus: List<PersonalBonusItem> = emptyList()
)
