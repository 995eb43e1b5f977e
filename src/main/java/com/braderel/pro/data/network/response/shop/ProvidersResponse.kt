/*
 * Provider list reply: result carries the items, empty if the key is missing, with meta that may
 * be null.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.base.BaseResponse

class ProvidersResponse(
    val result: ProvidersResult? = null
) : BaseResponse()

data class ProvidersResult(
    val items: List<ProviderItem> = emptyList(),
    val meta: BaseMeta? = null
)
