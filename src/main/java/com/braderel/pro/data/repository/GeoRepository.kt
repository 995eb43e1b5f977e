/*
 * Builds signed geo requests for reverse geocoding, autocomplete and distance matrix against
 * ClientGeoApi, using the profile's city, tenant and apiKey. Each method puts the query parameters
 * into a TreeMap so the keys are sorted, copies it into a LinkedHashMap that keeps that order, and
 * passes it with apiKey to HashMD5.getSignature. The resulting hash is sent alongside the same
 * values as separate arguments. getReverseRequest uses RxJava, reports to a
 * RequestCallbackListener on the main thread and registers its Disposable in the inherited
 * compositeDisposable. The suspend methods run through safeGeoApiCall and return RequestGeoResult.
 */
package com.braderel.pro.data.repository

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestGeoResult
import com.braderel.pro.data.network.interfaces.ClientGeoApi
import com.braderel.pro.data.network.response.base.BaseGeoResponse
import com.braderel.pro.data.network.response.geo.AutocompleteResponse
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse
import com.braderel.pro.data.network.response.geo.ReverseResponse
import com.braderel.pro.util.HashMD5
import com.braderel.pro.util.UriUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.util.LinkedHashMap
import java.util.TreeMap

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * dispatcher is the context the suspend requests run in; it defaults to Dispatchers.IO, and a
 * caller can pass another one through the constructor.
 */
class GeoRepository(private val context: Context,
                    private val clientGeoApi: ClientGeoApi,
                    private val dispatcher: CoroutineDispatcher = Dispatchers.IO): BaseRepositoryImpl() {

    // rx java

    fun getReverseRequest(profile: Profile, latLng: LatLng, size: String, listener: RequestCallbackListener) {
        // The same language code goes into the signed map and into the request, so both carry one
        // value.
        val locale = context.resources.configuration.locale.language
        // TreeMap orders keys alphabetically whatever the insertion order, and the LinkedHashMap
        // copy below keeps that order for getSignature.
        val map = TreeMap<String, String>()
        map["city_id"] = profile.cityId
        map["format"] = "gootax"
        map["lang"] = locale
        map["point.lat"] = latLng.latitude.toString()
        map["point.lon"] = latLng.longitude.toString()
        map["radius"] = "0.1"
        map["show_poi"] = "1"
        map["size"] = size
        map["tenant_id"] = profile.tenantId
        map["type_app"] = "client"

        lateinit var disposable: Disposable
        // The arguments repeat the signed map values. Changing one without the other makes the
        // hash describe different values than those sent. The call runs on a new thread, and its
        // result or error is delivered on the main thread.
        disposable = clientGeoApi.getReverse(
                profile.cityId,
                "gootax",
                HashMD5.getSignature(LinkedHashMap(map), profile.apiKey),
                locale,
                latLng.latitude.toString(),
                latLng.longitude.toString(),
                "0.1",
                size,
                "1",
                profile.tenantId,
                "client")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { handleResponse(listener, it) },
                        { listener.onError(it) }
                )

        // Holding the subscription here lets it be disposed together with the repository's other
        // subscriptions.
        compositeDisposable.add(disposable)
    }

    // coroutine retrofit

    private val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // safeGeoApiCall adds this handler to its context. Throwables from apiCall are already
        // caught by its try block and returned as Error results, so they don't reach this handler.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            RequestGeoResult.Error(exception)
        }
    }

    /**
     * Any Throwable from apiCall, cancellation included, is printed and returned as
     * RequestGeoResult.Error instead of being thrown to the caller.
     */
    suspend fun <T : BaseGeoResponse> safeGeoApiCall(
            dispatcher: CoroutineDispatcher,
            apiCall: suspend () -> T): RequestGeoResult<T> {
        return withContext(dispatcher + coroutineExceptionHandler) {
            try {
                RequestGeoResult.Success(apiCall.invoke())
            } catch (e: Throwable) {
                e.printStackTrace()
                RequestGeoResult.Error(e)
            }
        }
    }

    /**
     * Suspend counterpart of getReverseRequest with the same parameters. The hash is computed on
     * the caller's thread, before the switch to dispatcher.
     */
    suspend fun reverseRequest(profile: Profile,
                               latLng: LatLng,
                               size: String): RequestGeoResult<ReverseResponse> {
        val locale = context.resources.configuration.locale.language
        val map = TreeMap<String, String>()
        map["city_id"] = profile.cityId
        map["format"] = "gootax"
        map["lang"] = locale
        map["point.lat"] = latLng.latitude.toString()
        map["point.lon"] = latLng.longitude.toString()
        map["radius"] = "0.1"
        map["show_poi"] = "1"
        map["size"] = size
        map["tenant_id"] = profile.tenantId
        map["type_app"] = "client"

        val hash = HashMD5.getSignature(LinkedHashMap(map), profile.apiKey)

        return safeGeoApiCall(dispatcher) {
            clientGeoApi.reverseRequest(
                    profile.cityId,
                    "gootax",
                    hash,
                    locale,
                    latLng.latitude.toString(),
                    latLng.longitude.toString(),
                    "0.1",
                    size,
                    "1",
                    profile.tenantId,
                    "client")
        }
    }

    suspend fun autocompleteRequest(profile: Profile,
                                    latLng: LatLng,
                                    text: String): RequestGeoResult<AutocompleteResponse> {
        val locale = context.resources.configuration.locale.language
        val map = TreeMap<String, String>()
        map["city_id"] = profile.cityId
        map["focus.point.lat"] = latLng.latitude.toString()
        map["focus.point.lon"] = latLng.longitude.toString()
        map["format"] = "gootax"
        map["lang"] = locale
        map["show_poi"] = "1"
        map["tenant_id"] = profile.tenantId

        // Only the signed map gets the encoded text, while the API call below receives the raw
        // text. If encoding throws, the "text" key is left out of the signature altogether.
        try {
            map["text"] = UriUtils.encode(text)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // These keys are added after "text", but the TreeMap still sorts them into place, so
        // insertion order has no effect on the signature.
        map["type_app"] = "client"
        map["radius"] = "150"

        val hash = HashMD5.getSignature(LinkedHashMap(map), profile.apiKey)

        return safeGeoApiCall(dispatcher) {
            clientGeoApi.autocompleteRequest(
                    profile.cityId,
                    latLng.latitude.toString(),
                    latLng.longitude.toString(),
                    "gootax",
                    hash,
                    locale,
                    "1",
                    profile.tenantId,
                    text,
                    "client",
                    "150")
        }
    }

    suspend fun distanceMatrixRequest(profile: Profile, carList: List<Car>, latLng: LatLng): RequestGeoResult<DistanceMatrixResponse> {
        // Joins car positions as "lat,lon" pairs separated by ";" with no trailing separator. For
        // example, cars at 55.1,37.2 and 55.3,37.4 give "55.1,37.2;55.3,37.4", and an empty list
        // gives an empty string.
        val builder = StringBuilder()
        for ((count, car) in carList.withIndex()) {
            builder.append("${car.lat},${car.lon}")
            if (count < carList.size - 1) {
                builder.append(";")
            }
        }
        // The single origin is the given location, and the cars are the destinations.
        val origins = "${latLng.latitude},${latLng.longitude}"

        val map = TreeMap<String, String>()
        map["city_id"] = profile.cityId
        map["destinations"] = builder.toString()
        map["origins"] = origins
        map["tenant_id"] = profile.tenantId
        map["type_app"] = "client"

        val hash = HashMD5.getSignature(LinkedHashMap(map), profile.apiKey)

        return safeGeoApiCall(dispatcher) {
            clientGeoApi.distanceMatrixRequest(
                    profile.cityId,
                    builder.toString(),
                    hash,
                    origins,
                    profile.tenantId,
                    "client")
        }
    }

    /**
     * Only ReverseResponse and AutocompleteResponse reach listener.onSuccess. Any other response
     * type is only logged, and the listener gets no callback.
     */
    private fun handleResponse(listener: RequestCallbackListener, response: BaseGeoResponse) {
        when (response) {
            is ReverseResponse -> listener.onSuccess(response.results)
            is AutocompleteResponse -> listener.onSuccess(response.results)
            else -> Timber.e("Response is $response")
        }
    }
}
