/*
 * Settings reply that nests Settings under result.settings; either level may be null.
 */
package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

class SettingsResponse(
    val result: SettingsResult? = null
) : BaseResponse()

data class SettingsResult(
    val settings: Settings? = null
)
