/*
 * Builds Retrofit clients for two HTTP APIs, plus a standalone Gson for UTC dates. Both make*
 * methods pass a fresh body-level logging interceptor to createOkHttpClient, which silences it in
 * non-debuggable builds and adds a TLS 1.2-only connection spec, five-minute timeouts and the disk
 * cache held in a shared field. The geo client converts responses with a Gson that sends
 * DistanceMatrixResponse through DistanceMatrixDeserializer; the main client uses plain lenient
 * Gson. makeGson writes and reads dates as UTC millisecond timestamps and falls back to other ISO
 * 8601 forms when reading.
 */
package com.braderel.pro.data.network

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.internal.bind.util.ISO8601Utils
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.braderel.pro.data.network.deserializators.DistanceMatrixDeserializer
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.interfaces.ClientGeoApi
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse
import java.lang.reflect.Type
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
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
 * Each make* call builds a new OkHttpClient and Retrofit instance. Only the disk cache is shared
 * between calls.
 */
object ServiceFactory {

    /**
     * Null until the first client is built, then reused, so every OkHttpClient writes to one Cache
     * over the same directory.
     */
    private var cache: Cache? = null

    /**
     * Synchronized so two threads building clients at once cannot each open a Cache on the same
     * directory; the size is 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    @Synchronized
    private fun sharedCache(context: Context): Cache =
        cache ?: Cache(context.cacheDir, 10L * 1024 * 1024).also { cache = it }

    fun makeService(context: Context): ClientApi {
        // The base URL comes from the app.api.url system property when it is set. Retrofit asks
        // call adapter factories in the order they are added, so the coroutine adapter gets the
        // first chance at each return type and RxJava2 handles the rest.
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
        // This client differs from makeService only in its base URL property and its converter,
        // which knows the distance matrix format.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("app.geo.url", "https://geo.service.example/v1/"))
            .client(createOkHttpClient(makeLoggingInterceptor(), context))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(buildGsonConverterFactory())
            .build()
            .create(ClientGeoApi::class.java)
    }

    /**
     * Despite its name, the value below is a built Gson. The deserializer is registered for the
     * exact DistanceMatrixResponse class, and every other type uses Gson's default reflection.
     */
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

        // The interceptor arrives at BODY level, so full request and response bodies are logged
        // only in debuggable builds.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        }

        val okHttpClient: OkHttpClient.Builder = OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)

        // Starts from MODERN_TLS but replaces its versions and suites, so only TLS 1.2 with these
        // four suites can be negotiated, and a server offering none of them fails the handshake.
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

        // This is the only spec in the list and it has no cleartext entry, so plain http URLs are
        // refused.
        okHttpClient.connectionSpecs(Collections.singletonList(spec))
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .cache(sharedCache(context)) //10MB

        return okHttpClient.build()
    }

    /**
     * A registered Date adapter is chosen ahead of the one that setDateFormat creates, so the
     * pattern given here does not affect Date fields. Field names map camelCase to snake_case, for
     * example needProfile to need_profile.
     */
    fun makeGson(): Gson {
        return GsonBuilder()
            .setLenient()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .registerTypeAdapter(Date::class.java, utcDateAdapter())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    private fun makeLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        return logging
    }

    private fun utcDateAdapter() = object : JsonSerializer<Date>, JsonDeserializer<Date> {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // quoted Z is a literal, so the zone comes from the UTC setting rather than from the text;
        // for example, epoch 0 becomes 1970-01-01T00:00:00.000Z.
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(format().format(src))

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
            try {
                // Only the exact millisecond form parses here. A value without the .SSS part, or
                // with an offset instead of Z, throws and falls through to the fallback.
                format().parse(json.asString)
            } catch (e: ParseException) {
                // Other ISO 8601 forms, as Gson's own date adapter took them
                try {
                    ISO8601Utils.parse(json.asString, ParsePosition(0))
                } catch (e: ParseException) {
                    // Wrapping the error as JsonParseException makes Gson report it as bad JSON,
                    // and the first ParseException is discarded.
                    throw JsonParseException(e)
                }
            }
    }

}
