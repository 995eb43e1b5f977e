/*
 * Shop additive with a required id, while cost, name and image are optional strings.
 */
package com.braderel.pro.data.network.response.shop

data class AdditiveItem(
    val id: String,
    val cost: String? = null,
    val name: String? = null,
    val image: String? = null,
)
