/*
 * Tariff attached to a client's segment; its JSON keys match the property names.
 */
package com.braderel.pro.data.network.response.trip

data class SegmentTariffItem(
    val id: String,
    val cost: String? = null,
    val name: String? = null,
    val description: String? = null
)
