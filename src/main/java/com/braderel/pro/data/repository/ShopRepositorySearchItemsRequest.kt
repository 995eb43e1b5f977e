/*
 * Extension on ShopRepository that calls the search endpoint with headers built from the profile
 * and the given parameter map. The page number is sent as a string.
 */
package com.braderel.pro.data.repository

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.shop.SearchProductListResponse
import java.util.TreeMap

internal suspend fun ShopRepository.requestSearchItems(
        profile: Profile,
        requestParams: TreeMap<String, String>,
        currentAddressId: String?,
        currentTime: String,
        filter: String?,
        page: Int,
        providerId: String,
        search: String?
): SearchProductListResponse {
    // Address id, filter and search may be null and are passed through unchanged.
    return clientApi.searchItemsRequest(headers(context, profile, requestParams),
        currentAddressId,
        currentTime,
        filter,
        "$page",
        providerId,
        search
    )
}
