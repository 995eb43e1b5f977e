package com.braderel.pro.data.network

/**
 * Result of a suspend repository call (see BaseRepositoryImpl.safeApiCall): Success for code 0,
 * Warning with the server's info for any other code, Error for a thrown exception.
 *
 * PasswordError is a marker outside the sealed set: nothing in the app produces it, and the
 * presenters' when blocks over Success, Warning and Error stay exhaustive.
 */
sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Warning<out T>(val info: String, val response: T) : RequestResult<T>()
    data class Error(val throwable: Throwable) : RequestResult<Nothing>()
    interface PasswordError
}
