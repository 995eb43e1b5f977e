package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

/**
 * A referral programme of the tenant; is_activate is 1 once the client has joined it.
 */
data class ReferralSystemItem(
    @SerializedName("city_id")
    val cityId: String? = null,
    @SerializedName("referral_id")
    val referralId: String? = null,
    val content: String? = null,
    val title: String? = null,
    val text: String? = null,
    val code: String? = null,
    @SerializedName("is_activate")
    val isActivate: Int? = null
)
