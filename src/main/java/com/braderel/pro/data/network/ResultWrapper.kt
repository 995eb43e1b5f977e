package com.braderel.pro.data.network

import com.braderel.pro.data.network.response.base.BaseResponse
import retrofit2.Response

/**
 * Hands an executed Retrofit response to a ResponseWrapper: code 0 goes to onSuccess, any other
 * code to onWarning, and an HTTP error or an empty body to onFailure.
 */
class ResultWrapper<T : BaseResponse> {

    interface ResponseWrapper<T> {
        suspend fun onSuccess(response: Response<T>)
        suspend fun onWarning(warning: ResponseError)
        suspend fun onFailure(code: ErrorCode)
    }

    enum class ErrorCode { HTTP_ERROR, EMPTY_BODY }

    suspend fun enqueue(response: Response<T>, wrapper: ResponseWrapper<T>) {
        val body = response.body()
        when {
            !response.isSuccessful -> wrapper.onFailure(ErrorCode.HTTP_ERROR)
            body == null -> wrapper.onFailure(ErrorCode.EMPTY_BODY)
            body.code == 0 -> wrapper.onSuccess(response)
            else -> wrapper.onWarning(ResponseError(body.info, body.code))
        }
    }
}
