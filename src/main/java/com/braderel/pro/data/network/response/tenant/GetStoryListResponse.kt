/*
 * BaseResponse wrapper whose generated equals and hashCode consider only result.
 */
package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

data class GetStoryListResponse(val result: GetStoryListResult? = null) : BaseResponse()
