/*
 * Card-deletion response whose nullable result keeps a missing value apart from false.
 */
package com.braderel.pro.data.network.response.profile

import com.braderel.pro.data.network.response.base.BaseResponse

class DeleteCardResponse(
    val result: Boolean? = null,
) : BaseResponse()
