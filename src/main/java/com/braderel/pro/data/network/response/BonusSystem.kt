package com.braderel.pro.data.network.response

/**
 * The bonus system the client belongs to; only its id is read.
 */
data class BonusSystem(
    val id: Int? = null
)
