/*
 * Declares the repository contract: releasing held subscriptions, routing a server response to a
 * callback listener, and building signed request headers from sorted parameters.
 */
package com.braderel.pro.data.repository

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.base.BaseResponse
import java.util.TreeMap

interface BaseRepository {

    fun dispose()
    fun handleResponse(listener: RequestCallbackListener, response: BaseResponse)
    fun headers(context: Context, profile: Profile, requestParams: TreeMap<String, String>): Map<String, String>
}
