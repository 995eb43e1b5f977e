/*
 * Map objects reply: result stays null if the key is missing.
 */
package com.braderel.pro.data.network.response.boats

import com.braderel.pro.data.network.response.base.BaseResponse

class GetMapObjectsResponse(
    val result: GetMapObjects? = null
) : BaseResponse()
