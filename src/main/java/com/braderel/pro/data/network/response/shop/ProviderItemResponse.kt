/*
 * Envelope pairing BaseResponse fields with one provider item result.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse

class ProviderItemResponse(val result: ProviderItemResult) : BaseResponse()
