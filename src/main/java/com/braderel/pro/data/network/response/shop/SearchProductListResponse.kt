/*
 * Product search reply: the matching ProductItem entries, empty when missing, plus meta that may
 * be null.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.base.BaseResponse

class SearchProductListResponse(
    val result: SearchProductListResult? = null
) : BaseResponse()

data class SearchProductListResult(
    val items: List<ProductItem> = emptyList(),
    val meta: BaseMeta? = null
)
