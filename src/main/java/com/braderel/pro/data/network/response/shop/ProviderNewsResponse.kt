/*
 * Single news item reply: result is null when the key is missing.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse

class ProviderNewsResponse(
    val result: ProviderNewsItem? = null
) : BaseResponse()
