/*
 * Payload of a profile update: the updated client_profile and an integer update_result.
 */
package com.braderel.pro.data.network.response.profile

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.order.ClientProfile

data class UpdateProfileResult(
    @SerializedName("client_profile") val clientProfile: ClientProfile? = null,
    @SerializedName("update_result") val updateResult: Int = 0,
)
