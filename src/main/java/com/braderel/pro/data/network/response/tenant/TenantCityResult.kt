/*
 * City list reply. result defaults to an empty TenantCityListResult, so only the city_list inside
 * it can be null when keys are missing.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of get_tenant_city_list.
 */
class TenantCityResult(
    val result: TenantCityListResult = TenantCityListResult()
) : BaseResponse()

data class TenantCityListResult(
    @SerializedName("city_list")
    val cityList: List<CityListItem>? = null
)
