package com.braderel.pro.data.network.response.shop

/**
 * A catalogue section of a provider.
 */
data class SectionsResultItem(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null
)
