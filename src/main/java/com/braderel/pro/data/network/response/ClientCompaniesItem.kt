/*
 * A company linked to the client, with its id and name, both optional.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class ClientCompaniesItem(
    @SerializedName("company_id")
    val companyId: String? = null,
    @SerializedName("company_name")
    val companyName: String? = null
)
