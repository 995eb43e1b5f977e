/*
 * Carries the worker offers for an order; defaults to an empty list.
 */
package com.braderel.pro.data.network.response.order.price_offering

import com.braderel.pro.data.network.response.base.BaseResponse

class OfferWorkerListResponse(
    val result: List<OfferWorkerListResult> = emptyList()
) : BaseResponse()
