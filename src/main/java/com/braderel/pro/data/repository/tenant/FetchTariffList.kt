/*
 * Requests the tariff list for the profile's city and resumes the given continuation with the
 * tariff matching tariffId, or with null. The response goes through ResultWrapper to
 * TariffListResponseWrapper, which replaces the stored tariffs.
 */
package com.braderel.pro.data.repository.tenant

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.ResultWrapper
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import java.util.Date
import java.util.TreeMap
import kotlin.coroutines.Continuation

suspend fun TenantRepositoryImpl.fetchTariffList(
    profile: Profile,
    continuation: Continuation<Tariff?>,
    tariffId: String?,
) {
    val time = Date().time.toString()
    // An empty phone becomes null, so it is left out of both the header parameters and the
    // request.
    val phone = profile.phone.takeIf { it.isNotEmpty() }
    val requestParams = TreeMap<String, String>()
    requestParams["city_id"] = profile.cityId
    requestParams["current_time"] = time
    phone?.let { requestParams["phone"] = profile.phone }
    // The same city, time and phone values feed the headers and the query, and execute() blocks
    // until the response arrives.
    clientApi.getTariffListRequest(headers(context, profile, requestParams), profile.cityId, time, phone).execute().apply {
        ResultWrapper<TariffListResponse>().enqueue(this, TariffListResponseWrapper(this@fetchTariffList, continuation, tariffId))
    }
}
