package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of get_provider_items: the products grouped by section, and the properties they can be
 * filtered by.
 */
class ProviderItemsResponse(
    val result: ProviderItemsResult? = null
) : BaseResponse()

data class ProviderItemsResult(
    val sections: List<SectionsItem> = emptyList(),
    @SerializedName("section_properties")
    val sectionProperties: List<PropertiesItem> = emptyList()
)
