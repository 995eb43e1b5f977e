/*
 * One distance-matrix row: an id with a duration and a distance, each optional.
 */
package com.braderel.pro.data.network.response.geo

data class DurationResultItem(
    val id: Int? = null,
    val duration: Int? = null,
    val distance: Int? = null
)
