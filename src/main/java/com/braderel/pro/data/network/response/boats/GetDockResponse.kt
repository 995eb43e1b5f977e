/*
 * Dock reply with one DockInfo, which is null when the key is missing.
 */
package com.braderel.pro.data.network.response.boats

import com.braderel.pro.data.network.response.base.BaseResponse

class GetDockResponse(
    val result: DockInfo? = null
) : BaseResponse()
