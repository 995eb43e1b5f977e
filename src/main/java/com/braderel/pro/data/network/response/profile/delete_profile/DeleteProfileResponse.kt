/*
 * Profile-deletion response with a non-nullable Boolean result and no default.
 */
package com.braderel.pro.data.network.response.profile.delete_profile

import com.braderel.pro.data.network.response.base.BaseResponse

data class DeleteProfileResponse(
    val result: Boolean
) : BaseResponse()
