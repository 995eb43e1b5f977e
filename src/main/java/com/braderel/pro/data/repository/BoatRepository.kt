/*
 * Fetches boat, dock and boats-for-order data from ClientApi, signing each request with headers
 * built from the same sorted parameters it sends. getBoat uses an Rx stream, subscribed on a new
 * thread and observed on the main thread, whose result flows through the overridden handleResponse
 * to the listener. getBoatsForOrder and getDock are suspend functions that wrap the API call in
 * safeApiCall on the injected dispatcher and return a RequestResult.
 */
package com.braderel.pro.data.repository

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.boats.BoatsForOrderResponse
import com.braderel.pro.data.network.response.boats.GetBoatResponse
import com.braderel.pro.data.network.response.boats.GetDockResponse
import com.braderel.pro.util.lat
import com.braderel.pro.util.lon
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.TreeMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * dispatcher defaults to Dispatchers.Default and is what safeApiCall switches to for the coroutine
 * calls.
 */
class BoatRepository(
        private val context: Context,
        private val clientApi: ClientApi,
        private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseRepositoryImpl() {

    /**
     * call methods with Callback
     */
    fun getBoat(boatId: String, date: String, profile: Profile, listener: RequestCallbackListener) {
        // Milliseconds since the epoch as a string; the same value is signed and sent, so the
        // signature matches the request.
        val currentTime = Date().time.toString()

        // body parameters
        val requestParams = TreeMap<String, String>().apply {
            put("boat_id", boatId)
            put("client_id", profile.clientId)
            put("current_time", currentTime)
            put("date", date)
        }
        val disposable = clientApi.getBoat(headers(context, profile, requestParams), boatId,
                profile.clientId, currentTime, date)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe({response -> handleResponse(listener, response) }, { listener.onError(it) })

        // Tracked so that dispose on the repository cancels the request if it is still running.
        compositeDisposable.add(disposable)
    }

    /**
     * call methods with Coroutine
     */
    suspend fun getBoatsForOrder(tariff: Tariff, location: LatLng, profile: Profile): RequestResult<BoatsForOrderResponse> {
        val currentTime = Date().time.toString()

        // body parameters
        val requestParams = TreeMap<String, String>().apply {
            // The same car_class_id value is passed to the API call below, so the signed and sent
            // values agree.
            put("car_class_id", "4")
            put("current_time", currentTime)
            put("lat", location.lat())
            put("lon", location.lon())
            put("tariff_id", tariff.tariffId)
        }
        // Headers are built inside the lambda, so they are computed when safeApiCall runs it on
        // the dispatcher.
        return safeApiCall(dispatcher,
                { clientApi.getBoatsForOrder(headers(context, profile, requestParams), "4", currentTime,
                        location.lat(), location.lon(), tariff.tariffId)})
    }

    /**
     * call methods with Coroutine
     */
    suspend fun getDock(dockId: String, profile: Profile): RequestResult<GetDockResponse> {
        val currentTime = Date().time.toString()

        // body parameters
        val requestParams = TreeMap<String, String>().apply {
            put("current_time", currentTime)
            put("dock_id", dockId)
        }
        return safeApiCall(dispatcher, { clientApi.getDock(headers(context, profile, requestParams), currentTime, dockId) })
    }

    /**
     * Only GetBoatResponse is unpacked here. Any other response type with code 0 gets no callback,
     * and a non-zero code reports the server's info and code through onError.
     */
    override fun handleResponse(listener: RequestCallbackListener, response: BaseResponse) {
        if (response.code == 0) {
            when (response) {
                is GetBoatResponse -> listener.onSuccess(response.result)
            }
        } else listener.onError(ResponseError(response.info, response.code))
    }
}
