/*
 * Retrofit declarations of the geo service: reverse geocoding in an Rx form and a suspend form,
 * address autocomplete, and a distance matrix. Every call also carries city_id, tenant_id,
 * type_app and hash, so a new parameter changes what hash must cover.
 */
package com.braderel.pro.data.network.interfaces

import com.braderel.pro.data.network.response.geo.AutocompleteResponse
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse
import com.braderel.pro.data.network.response.geo.ReverseResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The geo service (base URL .../v1/). No headers are sent; hash signs the sorted query values.
 * Parameters are in the order GeoRepository passes them.
 */
interface ClientGeoApi {

    /**
     * Returns a cold Single, so no request is made until the caller subscribes, and failures
     * arrive through onError.
     */
    @GET("reverse")
    fun getReverse(
        @Query("city_id") cityId: String,
        @Query("format") format: String,
        @Query("hash") hash: String,
        @Query("lang") lang: String,
        @Query("point.lat") lat: String,
        @Query("point.lon") lon: String,
        @Query("radius") radius: String,
        @Query("size") size: String,
        @Query("show_poi") showPoi: String,
        @Query("tenant_id") tenantId: String,
        @Query("type_app") typeApp: String
    ): Single<ReverseResponse>

    /**
     * Same query names and order as getReverse, but the body is returned directly, and a non-2xx
     * reply throws an HttpException from the suspend call instead.
     */
    @GET("reverse")
    suspend fun reverseRequest(
        @Query("city_id") cityId: String,
        @Query("format") format: String,
        @Query("hash") hash: String,
        @Query("lang") lang: String,
        @Query("point.lat") lat: String,
        @Query("point.lon") lon: String,
        @Query("radius") radius: String,
        @Query("size") size: String,
        @Query("show_poi") showPoi: String,
        @Query("tenant_id") tenantId: String,
        @Query("type_app") typeApp: String
    ): ReverseResponse

    /**
     * Unlike the reverse calls, radius is the last parameter here, after type_app, and the focus
     * point replaces point.lat and point.lon.
     */
    @GET("autocomplete")
    suspend fun autocompleteRequest(
        @Query("city_id") cityId: String,
        @Query("focus.point.lat") lat: String,
        @Query("focus.point.lon") lon: String,
        @Query("format") format: String,
        @Query("hash") hash: String,
        @Query("lang") lang: String,
        @Query("show_poi") showPoi: String,
        @Query("tenant_id") tenantId: String,
        @Query("text") text: String,
        @Query("type_app") typeApp: String,
        @Query("radius") radius: String
    ): AutocompleteResponse

    /**
     * origins and destinations are each sent as one query string, and no lang or format is sent.
     */
    @GET("distancematrix")
    suspend fun distanceMatrixRequest(
        @Query("city_id") cityId: String,
        @Query("destinations") destinations: String,
        @Query("hash") hash: String,
        @Query("origins") origins: String,
        @Query("tenant_id") tenantId: String,
        @Query("type_app") typeApp: String
    ): DistanceMatrixResponse
}
