/*
 * BaseResponse subclass carrying a mutable, nullable DownloadLinksResult as its result.
 */
package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

class DownloadLinksResponse(var result: DownloadLinksResult? = null) : BaseResponse()
