/*
 * Sub-option listed in TariffOptionResponse.nested; JSON keys match the property names.
 */
package com.braderel.pro.data.network.response.tenant.tariff

data class NestedOptionResponse(
    val id: Int? = null,
    val name: String? = null,
    val price: Double? = null
)
