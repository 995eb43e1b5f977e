package com.braderel.pro.data.network.response.profile

/**
 * The page where the personal account is topped up.
 */
data class GetRefillPersonalResult(
    val url: String? = null
)
