/*
 * Wraps an optional ChildTariffGroup; with no @SerializedName, Gson matches the key parentId.
 */
package com.braderel.pro.data.network.response.tenant.tariff

data class ChildGroupId (
    val parentId: ChildTariffGroup? = null
)
