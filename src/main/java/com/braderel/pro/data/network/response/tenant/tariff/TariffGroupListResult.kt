/*
 * One tariff group as listed by TariffGroupListResponse; it uses the same JSON keys as
 * ChildTariffGroup, but every field is nullable and defaults to null.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

data class TariffGroupListResult(
    @SerializedName("parent_id")
    val parentId: String? = null,
    @SerializedName("tariff_group_id")
    val tariffGroupId:  Int? = null,
    @SerializedName("name")
    val name:  String? = null,
    @SerializedName("logo")
    val logo:  String? = null,
    @SerializedName("description")
    val description:  String? = null
)
