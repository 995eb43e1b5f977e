package com.braderel.pro.data.network

/**
 * Result of a geo call (see GeoRepository.safeGeoApiCall). Geo replies have no code/info envelope,
 * so any parsed body is a Success.
 */
sealed class RequestGeoResult<out T> {
    data class Success<out T>(val data: T) : RequestGeoResult<T>()
    data class Error(val throwable: Throwable) : RequestGeoResult<Nothing>()
}
