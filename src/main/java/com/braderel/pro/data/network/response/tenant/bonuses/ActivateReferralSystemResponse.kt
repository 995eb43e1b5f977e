package com.braderel.pro.data.network.response.tenant.bonuses

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of activate_referral_system: the client's own code, given when is_activate is 1.
 */
class ActivateReferralSystemResponse(
    val result: ActivateReferralSystemResult? = null
) : BaseResponse()

data class ActivateReferralSystemResult(
    @SerializedName("is_activate")
    val isActivate: Int? = null,
    val code: String? = null
)
