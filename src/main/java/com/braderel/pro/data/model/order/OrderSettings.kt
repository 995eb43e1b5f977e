package com.braderel.pro.data.model.order

/**
 * Per-order switches sent by the server.
 */
data class OrderSettings(
    var showOrderChat: Boolean = false
)
