package com.braderel.pro.data.network.response.tenant.bonuses

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of activate_referral_system_code; a null result counts as an error.
 */
class ReferralSystemResponse(
    val result: Any? = null
) : BaseResponse()
