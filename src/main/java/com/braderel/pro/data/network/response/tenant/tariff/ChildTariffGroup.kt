/*
 * Tariff group entry read from snake_case JSON keys; parentId and description default to empty
 * strings when absent, while the other fields default to null.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

data class ChildTariffGroup (
    @SerializedName("parent_id")
    val parentId: String = "",
    @SerializedName("tariff_group_id")
    val tariffGroupId:  Int? = null,
    @SerializedName("name")
    val name:  String? = null,
    @SerializedName("logo")
    val logo:  String? = null,
    @SerializedName("description")
    val description:  String = ""
)
