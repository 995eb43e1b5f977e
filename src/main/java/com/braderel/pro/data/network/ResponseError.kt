package com.braderel.pro.data.network

/**
 * A reply with a non-zero code, passed to listeners as a Throwable. info is the server's error
 * name (for example "QUEUE_IS_NOT_EXISTS").
 */
class ResponseError(val info: String, val code: Int) : Exception(info)
