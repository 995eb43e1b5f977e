/*
 * Catalogue sections reply: result holds the section items, empty when missing, plus meta that may
 * be null.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.base.BaseResponse

class ProviderSectionResponse(
    val result: ProviderSectionResult? = null
) : BaseResponse()

data class ProviderSectionResult(
    val items: List<SectionsResultItem> = emptyList(),
    val meta: BaseMeta? = null
)
