/*
 * Response carrying an optional UpdateProfileResult from a profile update.
 */
package com.braderel.pro.data.network.response.profile

import com.braderel.pro.data.network.response.base.BaseResponse

class UpdateProfileResponse(
    val result: UpdateProfileResult? = null,
) : BaseResponse()
