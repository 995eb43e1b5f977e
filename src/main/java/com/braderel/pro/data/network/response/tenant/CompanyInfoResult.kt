package com.braderel.pro.data.network.response.tenant

/**
 * An info page of the tenant; result holds the page as HTML.
 */
data class CompanyInfoResult(
    val result: String? = null
)
