package com.braderel.pro.data.network.response.base

import com.google.gson.annotations.SerializedName

/**
 * Paging info of the shop lists. lastPage arrives as a string.
 */
data class BaseMeta(
    @SerializedName("last_page") val lastPage: String? = null
)
