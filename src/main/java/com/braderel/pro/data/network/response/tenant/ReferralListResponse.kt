/*
 * Referral programmes reply: the referral_system list inside result may be null rather than empty,
 * so callers check both levels.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

class ReferralListResponse(
    val result: ReferralListResult? = null
) : BaseResponse()

data class ReferralListResult(
    @SerializedName("referral_system")
    val referralSystem: List<ReferralSystemItem>? = null
)
