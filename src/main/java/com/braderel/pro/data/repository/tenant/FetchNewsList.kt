/*
 * Loads one page of news for the profile's city and hands the result to the caller through the
 * supplied continuation rather than a return value. The request runs synchronously. ResultWrapper
 * then routes its response to ProviderNewsListResponseWrapper, which caches the items and resumes
 * the continuation.
 */
package com.braderel.pro.data.repository.tenant

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.network.ResultWrapper
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import java.util.Date
import java.util.TreeMap
import kotlin.coroutines.Continuation

suspend fun TenantRepositoryImpl.fetchNewsList(
    profile: Profile,
    page: String,
    type: String?,
    continuation: Continuation<List<News>>,
) {

    // A single timestamp is used for both the header parameters and the request argument, so the
    // two always agree.
    val time = Date().time.toString()
    val requestParams = TreeMap<String, String>()
    requestParams["city_id"] = profile.cityId
    requestParams["current_time"] = time
    requestParams["page"] = page
    // The type key is added only when type is non-null, matching the nullable type passed to the
    // request.
    type?.let { requestParams["type"] = it }
    // execute() performs the call on the current thread before the response is wrapped.
    clientApi.getNewsAsync(
        headers(context, profile, requestParams),
        profile.cityId,
        time,
        page,
        type
    )
        .execute()
        .apply {
            ResultWrapper<ProviderNewsListResponse>()
                .enqueue(this, ProviderNewsListResponseWrapper(this@fetchNewsList, continuation))
        }

}
