/*
 * Adds an optional AcceptResult to the fields of BaseResponse.
 */
package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse

class SendSmsPasswordNewResponse(
    val result: AcceptResult? = null
) : BaseResponse()
