/*
 * News list reply: result holds the items and a tenant Meta, and both the list and meta may be
 * null.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.tenant.Meta

class ProviderNewsListResponse(
    val result: ProviderNewsListResult? = null
) : BaseResponse()

data class ProviderNewsListResult(
    val list: List<ProviderNewsItem>? = null,
    val meta: Meta? = null
)
