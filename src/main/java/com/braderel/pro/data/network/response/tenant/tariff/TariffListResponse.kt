/*
 * Tariff list reply: BaseResponse fields plus a result list of TariffResponse items.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.braderel.pro.data.network.response.base.BaseResponse

data class TariffListResponse(
    val result: List<TariffResponse>

) : BaseResponse()
