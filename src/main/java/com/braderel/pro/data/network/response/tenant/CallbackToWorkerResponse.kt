/*
 * Pairs BaseResponse with an optional CallbackToWorkerResult payload, null when missing.
 */
package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

class CallbackToWorkerResponse(val result: CallbackToWorkerResult? = null) : BaseResponse()
