/*
 * Fills a shared search parameter map on an IO coroutine and returns the Job at once. Callers must
 * join it before reading the map.
 */
package com.braderel.pro.data.repository

import java.net.URLEncoder
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.searchItemsParams(
        currentAddressId: String?,
        requestParams: TreeMap<String, String>,
        currentTime: String,
        filter: String?,
        page: Int,
        providerId: String,
        search: String?
): Job =  launch(Dispatchers.IO) {
    // The address id is stored under badge_id; a null address, filter or search leaves its key
    // out.
    currentAddressId?.let { requestParams["badge_id"] = it }
    requestParams["current_time"] = currentTime
    filter?.let { requestParams["filter"] = it }
    requestParams["page"] = "$page"
    requestParams["provider_id"] = providerId
    // URLEncoder turns spaces into +, which are replaced by %20, and encoded backslashes (%5C) are
    // removed; for example a b\c becomes a%20bc.
    search?.let { requestParams["search"] = URLEncoder.encode(it, "UTF-8").replace("+", "%20").replace("%5C", "") }
}
