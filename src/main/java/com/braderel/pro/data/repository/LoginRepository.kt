/*
 * Sends the two login requests to the client API: submitting a phone number and checking the
 * password received by SMS. Each method reads a timestamp and stored device values and puts them
 * into a key-sorted map under the request's parameter names. It builds headers from that map and
 * the profile, then runs the API call through safeApiCall on the given dispatcher. The dispatcher
 * is Dispatchers.Default unless another one is passed.
 */
package com.braderel.pro.data.repository

import android.content.Context
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.SendSmsPasswordNewResponse
import com.braderel.pro.data.network.response.tenant.auth.SendPhoneResponse
import java.util.Date
import java.util.TreeMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class LoginRepository(
    private val context: Context,
    private val clientApi: ClientApi,
    private val preferencesHelper: PreferencesHelper,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseRepositoryImpl() {

    /*
     * get phone request
     *************************************/
    suspend fun sendPhoneRequest(
        phone: String,          // phone
        servicePush: String,    // service_push
        profile: Profile
    ): RequestResult<SendPhoneResponse> {
        // Milliseconds since the epoch, as a decimal string; the same value goes into both the
        // header params and the request.
        val currentTime = Date().time.toString()
        val uuid = preferencesHelper.getText("android_uuid") // uuid
        // TreeMap keeps keys in ascending order, so headers sees them in a fixed order no matter
        // how they are inserted.
        val params = TreeMap<String, String>()
        params["city_id"] = profile.cityId
        params["current_time"] = currentTime
        params["phone"] = phone
        params["service_push"] = servicePush
        params["uuid"] = uuid
        // Headers are derived from the profile and the same values that are passed as arguments
        // below.
        val headers = headers(context, profile, params)
        // The call runs inside safeApiCall on the repository's dispatcher, and its outcome comes
        // back as a RequestResult.
        return safeApiCall(dispatcher) {
            clientApi.sendPhone(
                headers,
                profile.cityId,
                currentTime,
                phone,
                servicePush,
                uuid
            )
        }
    }

    /*
     * get sms password new request
     *************************************/
    suspend fun sendPasswordFromSms(
        code: String,           // password
        servicePush: String,    // service_push
        profile: Profile
    ): RequestResult<SendSmsPasswordNewResponse> {
        val currentTime = Date().time.toString() // current_time
        val deviceToken = preferencesHelper.getText("device_token") // device_token
        val uuid = preferencesHelper.getText("android_uuid") // uuid
        // The referral code is always sent empty, both in the header params and in the request.
        val referralCode = ""   // referral_code
        val params = TreeMap<String, String>()
        params["city_id"] = profile.cityId
        params["current_time"] = currentTime
        params["device_token"] = deviceToken
        params["password"] = code
        // The phone is taken from the profile rather than from a parameter, so the profile must
        // already hold it.
        params["phone"] = profile.phone
        params["referral_code"] = referralCode
        params["service_push"] = servicePush
        params["uuid"] = uuid
        val headers = headers(context, profile, params)
        return safeApiCall(dispatcher) {
            clientApi.sendPasswordFromSms(
                headers,
                profile.cityId,
                currentTime,
                deviceToken,
                code,
                profile.phone,
                referralCode,
                servicePush,
                uuid
            )
        }
    }

}
