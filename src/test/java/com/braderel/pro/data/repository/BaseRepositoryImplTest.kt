/*
 * Exercises BaseRepositoryImpl directly, with responses parsed from JSON by Gson, and no network
 * or Android runtime involved. safeApiCall is checked to wrap a response code of 0 as Success, a
 * non-zero code as Warning with the response's info, and a thrown exception as Error.
 * handleResponse is checked to route answers to listener callbacks according to each response
 * type's rules.
 */
package com.braderel.pro.data.repository

import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.profile.CheckBankCardResponse
import com.braderel.pro.data.network.response.profile.CreateCardResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** The response envelope's rules, which every repository call rests on. */
class BaseRepositoryImplTest {
    private val repository = BaseRepositoryImpl()
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    @Test
    fun safeApiCallSplitsSuccessWarningAndError() = runBlocking {
        // Code 0 with a result yields Success, whose data is the whole parsed response.
        val ok = repository.safeApiCall(Dispatchers.IO) { parse<CreateCardResponse>("""{"code":0,"info":"OK","result":{"order_id":"7","url":"u"}}""") }
        assertEquals("7", (ok as RequestResult.Success).data.result?.orderId)

        // A non-zero code yields a Warning, even though no result is present.
        val warning = repository.safeApiCall(Dispatchers.IO) { parse<CreateCardResponse>("""{"code":3,"info":"NO_MONEY"}""") }
        assertEquals("NO_MONEY", (warning as RequestResult.Warning).info)

        // The thrown IOException is kept as the Error's throwable instead of escaping the call.
        val error = repository.safeApiCall<CreateCardResponse>(Dispatchers.IO) { throw IOException("offline") }
        assertTrue((error as RequestResult.Error).throwable is IOException)
    }

    @Test
    fun handleResponsePassesOnResultsAndErrors() {
        val events = mutableListOf<String>()
        val listener = object : RequestCallbackListener {
            override fun onSuccess(result: Int) { events += "success $result" }
            override fun onSuccess(first: String?, second: String?) { events += "success $first $second" }
            override fun onError(throwable: Throwable?) { events += "error ${(throwable as? ResponseError)?.info}" }
        }
        // A card check counts codes 0, 1 and 20 as answers and passes the code on.
        for (code in listOf(0, 1, 20, 5)) {
            // Codes 0, 1 and 20 reach onSuccess(Int) unchanged; code 5 reaches onError as a
            // ResponseError carrying the response's info.
            repository.handleResponse(listener, parse<CheckBankCardResponse>("""{"code":$code,"info":"I$code"}"""))
        }
        // A card creation result is delivered as order id and URL through the two-string
        // onSuccess.
        repository.handleResponse(listener, parse<CreateCardResponse>("""{"code":0,"info":"OK","result":{"order_id":"9","url":"https://pay"}}"""))
        // Code 0 without a result still ends in an error.
        repository.handleResponse(listener, parse<CreateCardResponse>("""{"code":0,"info":"EMPTY"}"""))
        // The expected list also fixes the order: one callback per call, in call order.
        assertEquals(listOf("success 0", "success 1", "success 20", "error I5", "success 9 https://pay", "error EMPTY"), events)
    }
}
