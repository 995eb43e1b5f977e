/*
 * The envelope of the costing reply; result is null when the body lacks it.
 */
package com.braderel.pro.data.network.response

import com.braderel.pro.data.network.response.base.BaseResponse

class CostingOrderResponse(
    val result: CostingOrderResult? = null
) : BaseResponse()
