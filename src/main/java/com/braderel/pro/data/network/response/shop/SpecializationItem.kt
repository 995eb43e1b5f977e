/*
 * Holds a name, an id and a logo string; the logo defaults to empty.
 */
package com.braderel.pro.data.network.response.shop

data class SpecializationItem(
    val name: String? = null,
    val logo: String = "",
    val id: String? = null
)
