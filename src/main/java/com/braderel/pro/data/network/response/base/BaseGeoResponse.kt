package com.braderel.pro.data.network.response.base

/**
 * Base of the geo replies, which have no code/info envelope; each subclass declares its results.
 */
open class BaseGeoResponse
