/*
 * Receives the news-list response and always resumes the caller's continuation exactly once. On
 * success it maps, stores and returns the items. On a warning or failure it returns an empty list.
 */
package com.braderel.pro.data.repository.tenant

import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.ResultWrapper
import com.braderel.pro.data.network.response.shop.ProviderNewsItem
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Response

class ProviderNewsListResponseWrapper(
    private val repository: TenantRepositoryImpl,
    private val continuation: Continuation<List<News>>,
) :
    ResultWrapper.ResponseWrapper<ProviderNewsListResponse> {

    override suspend fun onSuccess(response: Response<ProviderNewsListResponse>) {

        // The body's list is kept only if every element is a ProviderNewsItem. A missing body,
        // missing list or mismatched element yields an empty list before mapping.
        val items = repository
            .newsItemToNewsMapper
            .responseToCachedList((response.body() as? ProviderNewsListResponse)
                ?.result?.list?.takeIf {
                    it.all { item ->
                        item is ProviderNewsItem
                    }
                } ?: listOf()
            )

        // Each item is marked as real and upserted before the caller resumes, so storage holds the
        // items once the list is delivered.
        items.forEach {
            it.isFake = false
            repository.upsertNews(it)
        }

        continuation.resume(items)

    }

    override suspend fun onWarning(warning: ResponseError) {

        // The warning info is printed to standard output, and the caller still gets an empty list.
        System.out.print(warning.info)

        continuation.resume(listOf())

    }

    override suspend fun onFailure(code: ResultWrapper.ErrorCode) {

        continuation.resume(listOf())

    }

}
