/*
 * Provides shared plumbing for repositories that call the server through RxJava subscriptions or
 * coroutines. Coroutine calls go through safeApiCall, which turns each response or thrown
 * exception into a RequestResult. Rx calls end in handleResponse, which picks a listener callback
 * by response type and code. Subscriptions are collected in compositeDisposable until dispose
 * releases them, and headers signs the same sorted parameters a caller sends.
 */
package com.braderel.pro.data.repository

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.profile.CardListResponse
import com.braderel.pro.data.network.response.profile.CheckBankCardResponse
import com.braderel.pro.data.network.response.profile.CreateCardResponse
import com.braderel.pro.data.network.response.profile.DeleteCardResponse
import com.braderel.pro.data.network.response.shop.ProviderItemResponse
import com.braderel.pro.data.network.response.shop.ProviderItemsResponse
import com.braderel.pro.data.network.response.shop.ProviderSectionResponse
import com.braderel.pro.data.network.response.shop.ProvidersResponse
import com.braderel.pro.data.network.response.shop.SearchProductListResponse
import com.braderel.pro.data.network.response.shop.SpecializationResponse
import com.braderel.pro.util.GenUDID
import com.braderel.pro.util.HashMD5
import io.reactivex.disposables.CompositeDisposable
import java.util.TreeMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Open so feature repositories inherit the scope, the disposable container and handleResponse,
 * overriding the latter for their own response types.
 */
open class BaseRepositoryImpl : BaseRepository, CoroutineScope {

    private val job = Job()

    /**
     * Each access combines IO with the one shared job, so coroutines started in this scope become
     * children of that job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Holds the Rx subscriptions subclasses start, so one dispose call can cancel them together.
     */
    protected var compositeDisposable = CompositeDisposable()

    private val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            RequestResult.Error(exception)
        }
    }

    /**
     * Runs apiCall on the given dispatcher and classifies the outcome. Code 0 becomes Success, any
     * other code becomes Warning carrying the server's info text and the whole response, and any
     * Throwable becomes Error after its stack trace is printed. For example, a response with code
     * 20 yields Warning(info, response).
     */
    suspend fun <T : BaseResponse> safeApiCall(
            dispatcher: CoroutineDispatcher,
            apiCall: suspend () -> T
    ): RequestResult<T> = withContext(dispatcher + coroutineExceptionHandler) {
        try {
            val response = apiCall()

            if (response.code == 0)
                RequestResult.Success(response)
            else RequestResult.Warning(response.info, response)
        } catch (e: Throwable) {
            e.printStackTrace()

            RequestResult.Error(e)
        }
    }

    /**
     * The isDisposed guard makes a repeated call do nothing; clear cancels the held subscriptions
     * before the container itself is disposed.
     */
    override fun dispose() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
            compositeDisposable.dispose()
        }
    }

    /**
     * The signature covers requestParams copied into a LinkedHashMap, which keeps the TreeMap's
     * alphabetical key order, plus the profile's API key. Callers must therefore pass exactly the
     * values they send. The device id comes from GenUDID for the context; the other values come
     * from the profile or are fixed strings.
     */
    override fun headers(context: Context, profile: Profile, requestParams: TreeMap<String, String>): Map<String, String> {
        return mapOf(
                "signature" to HashMD5.getSignature(LinkedHashMap(requestParams), profile.apiKey),
                "typeclient" to "android",
                "tenantid" to profile.tenantId,
                "lang" to profile.language,
                "deviceid" to GenUDID.getUDID(context),
                "versionclient" to "2.2.12",
                "appid" to profile.appId,
                "appversion" to "3.2.15")
    }

    override fun handleResponse(listener: RequestCallbackListener, response: BaseResponse) {
        // Bank card checks have their own success set: codes 0, 1 and 20 each reach onSuccess with
        // the code itself, so the listener can tell them apart. Any other code goes to onError.
        if (response is CheckBankCardResponse) {
            if (response.code == 0 ||
                    response.code == 1 ||
                    response.code == 20) {
                listener.onSuccess(response.code)
            } else listener.onError(ResponseError(response.info, response.code))
        } else {
            // For every other response type, only code 0 is unpacked; a non-zero code goes
            // straight to onError with the server's info and code.
            if (response.code == 0) {
                // Most branches report a null result through onError with the response's own info
                // and code. A response type not listed here produces no callback.
                when (response) {
                    is CreateCardResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.orderId, it.url)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is SpecializationResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.items, it.meta)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is ProvidersResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.items, it.meta)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is ProviderItemsResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.sections, it.sectionProperties)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is ProviderItemResponse -> {
                        response.result?.let {
                            listener.onSuccess(it)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is DeleteCardResponse -> {
                        response.result?.let {
                            listener.onSuccess(it)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is CardListResponse -> {
                        listener.onSuccess(response.result)
                    }
                    is ProviderSectionResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.items, it.meta)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                    is SearchProductListResponse -> {
                        response.result?.let {
                            listener.onSuccess(it.items, it.meta)
                        } ?: listener.onError(ResponseError(response.info, response.code))
                    }
                }
            } else listener.onError(ResponseError(response.info, response.code))
        }
    }
}
