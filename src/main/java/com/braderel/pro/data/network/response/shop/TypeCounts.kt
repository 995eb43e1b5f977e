/*
 * Holds optional min and max bounds, both kept as strings.
 */
package com.braderel.pro.data.network.response.shop

data class TypeCounts(

    val min: String? = null,

    val max: String? = null,
)
