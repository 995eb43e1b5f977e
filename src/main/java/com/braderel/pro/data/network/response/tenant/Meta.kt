/*
 * Paging metadata from per_page, total_count and current_page, kept as nullable strings, so
 * callers must parse numbers themselves.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

data class Meta(
        @SerializedName("per_page") val perPage: String? = null,
        @SerializedName("total_count") val totalCount: String? = null,
        @SerializedName("current_page") val currentPage: String? = null
)
