package com.braderel.pro.data.network

/**
 * Result of a suspend repository call (see BaseRepositoryImpl.safeApiCall): Success for code 0,
 * Warning with the server's info for any other code, Error for a thrown exception.
 */
sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Warning<out T>(val info: String, val data: T) : RequestResult<T>()
    data class Error(val throwable: Throwable) : RequestResult<Nothing>()
    object PasswordError : RequestResult<Nothing>()
}
