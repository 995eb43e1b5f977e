/*
 * Contact entry whose nullable name, type and value match JSON keys directly.
 */
package com.braderel.pro.data.network.response.tenant

data class CityContactsResponse(
    val name: String?,
    val type: String?,
    val value: String?
)
