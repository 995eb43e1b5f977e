/*
 * A profile reply in which result wraps client_profile, and either level may be null, so readers
 * check both.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.order.ClientProfile

class ClientProfileResponse(
    val result: ClientProfileResult? = null
) : BaseResponse()

data class ClientProfileResult(
    @SerializedName("client_profile")
    val clientProfile: ClientProfile? = null
)
