package com.braderel.pro.data.network

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.braderel.pro.data.network.deserializators.DistanceMatrixDeserializer
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.interfaces.ClientGeoApi
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each make* call builds a new OkHttpClient and Retrofit instance. Nothing is cached or shared
 * between calls.
 */
object ServiceFactory {

    fun makeService(context: Context): ClientApi {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("app.api.url", "https://ca2.service.example:8089"))
            .client(createOkHttpClient(makeLoggingInterceptor(), context))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(
                GsonConverterFactory.create(GsonBuilder().setLenient().create())
            )
            .build()
            .create(ClientApi::class.java)
    }

    fun makeGeoService(context: Context): ClientGeoApi {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("app.geo.url", "https://geo.service.example/v1/"))
            .client(createOkHttpClient(makeLoggingInterceptor(), context))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(buildGsonConverterFactory())
            .build()
            .create(ClientGeoApi::class.java)
    }

    private fun buildGsonConverterFactory(): GsonConverterFactory {
        val gsonBuilder = GsonBuilder()
            .registerTypeAdapter(DistanceMatrixResponse::class.java , DistanceMatrixDeserializer())
            .setLenient()
            .create()

        return GsonConverterFactory.create(gsonBuilder)
    }

    private fun createOkHttpClient(
        httpLoggingInterceptor: HttpLoggingInterceptor,
        context: Context
    ): OkHttpClient {

        val okHttpClient: OkHttpClient.Builder = OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)

        // This is the only spec passed to the client. Servers that cannot negotiate TLS 1.2 with
        // one of these four suites fail the handshake.
        var spec = ConnectionSpec.MODERN_TLS
            .let { ConnectionSpec.Builder(it) }
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
            )
            .build()

        okHttpClient.connectionSpecs(Collections.singletonList(spec))
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .cache(Cache(context.cacheDir, 10L * 1024 * 1024)) //10MB

        return okHttpClient.build()
    }

    /**
     * With this naming policy, a field such as needProfile maps to need_profile. Dates must end in
     * a literal Z.
     */
    fun makeGson(): Gson {
        return GsonBuilder()
            .setLenient()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    private fun makeLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        // BODY logs the full headers and bodies of every request and response.
        logging.level = HttpLoggingInterceptor.Level.BODY
        return logging
    }

}
