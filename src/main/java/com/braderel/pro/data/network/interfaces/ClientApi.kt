/*
 * Declares the Retrofit service interface for the client app's HTTP API, with one method per
 * endpoint call. Each method's annotations fix the HTTP verb, the path relative to the base URL,
 * and whether each argument goes as a query parameter, a form field, a multipart part or a path
 * segment. Every method takes a caller-built header map and a current_time value. Results come
 * back in three styles: an RxJava Single that sends the request when subscribed, a suspend
 * function that returns the decoded body, or a Retrofit Call that the caller must execute or
 * enqueue. Several endpoints, such as get_news, get_tariffs_list, update_client_profile and
 * create_order, have more than one method so callers can pick a style, and those twins must stay
 * in step.
 */
package com.braderel.pro.data.network.interfaces

import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.ClientHistoryAddressesResponse
import com.braderel.pro.data.network.response.ClientOwnAddressResponse
import com.braderel.pro.data.network.response.ClientProfileResponse
import com.braderel.pro.data.network.response.CostingOrderResponse
import com.braderel.pro.data.network.response.GetCarsResponse
import com.braderel.pro.data.network.response.PromoCodeResponse
import com.braderel.pro.data.network.response.SendSmsPasswordNewResponse
import com.braderel.pro.data.network.response.boats.BoatsForOrderResponse
import com.braderel.pro.data.network.response.boats.GetBoatResponse
import com.braderel.pro.data.network.response.boats.GetDockResponse
import com.braderel.pro.data.network.response.boats.GetMapObjectsResponse
import com.braderel.pro.data.network.response.cars.AccessibleCarsResponse
import com.braderel.pro.data.network.response.order.CreateOrderResponse
import com.braderel.pro.data.network.response.order.OrderInfoResponse
import com.braderel.pro.data.network.response.order.OrderListResponse
import com.braderel.pro.data.network.response.order.OrderRatingResponse
import com.braderel.pro.data.network.response.order.PrepareOrderResponse
import com.braderel.pro.data.network.response.order.RejectOrderResponse
import com.braderel.pro.data.network.response.order.UpdateOrderResponse
import com.braderel.pro.data.network.response.order.UpdateOrderResponseResult
import com.braderel.pro.data.network.response.order.WorkerTipsResponse
import com.braderel.pro.data.network.response.order.chat.OrderChatListResponse
import com.braderel.pro.data.network.response.order.chat.SendOrderChatMessageResponse
import com.braderel.pro.data.network.response.order.price_offering.OfferWorkerListResponse
import com.braderel.pro.data.network.response.order.price_offering.UpdateWorkerOfferResponse
import com.braderel.pro.data.network.response.order.price_offering.UpdateWorkerOfferResponseResult
import com.braderel.pro.data.network.response.profile.CardListResponse
import com.braderel.pro.data.network.response.profile.CheckBankCardResponse
import com.braderel.pro.data.network.response.profile.CreateCardResponse
import com.braderel.pro.data.network.response.profile.DeleteCardResponse
import com.braderel.pro.data.network.response.profile.GetRefillPersonalResponse
import com.braderel.pro.data.network.response.profile.UpdateProfileResponse
import com.braderel.pro.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.braderel.pro.data.network.response.profile.delete_profile.DeleteProfileResponse
import com.braderel.pro.data.network.response.shop.GetProductOffersResponse
import com.braderel.pro.data.network.response.shop.ProviderItemResponse
import com.braderel.pro.data.network.response.shop.ProviderItemsResponse
import com.braderel.pro.data.network.response.shop.ProviderNewsListResponse
import com.braderel.pro.data.network.response.shop.ProviderNewsResponse
import com.braderel.pro.data.network.response.shop.ProviderSectionResponse
import com.braderel.pro.data.network.response.shop.ProvidersResponse
import com.braderel.pro.data.network.response.shop.SearchProductListResponse
import com.braderel.pro.data.network.response.shop.SetProductFavoriteResponse
import com.braderel.pro.data.network.response.shop.SpecializationResponse
import com.braderel.pro.data.network.response.tenant.CallbackToWorkerResponse
import com.braderel.pro.data.network.response.tenant.CompanyInfoResponse
import com.braderel.pro.data.network.response.tenant.DownloadLinksResponse
import com.braderel.pro.data.network.response.tenant.GetStoryListResponse
import com.braderel.pro.data.network.response.tenant.PingResponse
import com.braderel.pro.data.network.response.tenant.ReferralListResponse
import com.braderel.pro.data.network.response.tenant.SettingsResponse
import com.braderel.pro.data.network.response.tenant.TenantCityResult
import com.braderel.pro.data.network.response.tenant.UpdatePushTokenResponse
import com.braderel.pro.data.network.response.tenant.auth.SendPhoneResponse
import com.braderel.pro.data.network.response.tenant.bonuses.ActivateReferralSystemResponse
import com.braderel.pro.data.network.response.tenant.bonuses.ReferralSystemResponse
import com.braderel.pro.data.network.response.tenant.info_pages.AgreementPageResponse
import com.braderel.pro.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffGroupListResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import com.braderel.pro.data.network.response.trip.AddClientToTripResponse
import com.braderel.pro.data.network.response.trip.RejectTripResponse
import com.braderel.pro.data.network.response.trip.TripInfoResponse
import com.braderel.pro.data.network.response.trip.TripsListResponse

import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit.create builds the implementation; the interface holds no state of its own. Paths have
 * no leading slash, so each resolves under the base URL's path. Single return types need an
 * RxJava2 call adapter factory on the Retrofit builder. Bodies are decoded by whichever converter
 * factory that builder has. A suspend method throws HttpException on a non-2xx status, while a
 * Single emits that error to its subscriber.
 */
interface ClientApi {

    /**
     * All three query values are nullable, and a null one is left out of the URL. For example, a
     * null item_id sends only client_id and current_time.
     */
    @GET("get_item")
    suspend fun getItem(
        @HeaderMap headers: Map<String, String>,
        @Query("client_id") clientId: String?,
        @Query("current_time") currentTime: String?,
        @Query("item_id") itemId: String?
    ): ProviderItemResponse

    /**
     * All three fields are non-null Strings, so the form body always carries them. Retrofit
     * percent-encodes the chat text, so spaces and non-ASCII characters reach the server intact.
     */
    @FormUrlEncoded
    @POST("send_order_message")
    suspend fun sendOrderChatMessage(
        @HeaderMap headers: Map<String, String>,
        @Field("current_time") currentTime: String,
        @Field("order_id") orderId: String,
        @Field("text") text: String
    ):SendOrderChatMessageResponse

    /**
     * page is a String, so the caller converts the page number, for example 2 becomes "2". Query
     * parameters are appended in declaration order.
     */
    @GET("get_order_messages")
    suspend fun getOrderChatList(
        @HeaderMap headers: Map<String, String>,
        @Query("current_time" ) currentTime: String,
        @Query("page") page: String,
        @Query("order_id") orderId: String
    ):OrderChatListResponse

    /**
     * The Single is lazy: no request is sent until something subscribes, and each new subscription
     * sends another POST. A null field is dropped from the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("create_client_card")
    fun createPaymentCard(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") client_id: String?,
        @Field("current_time") current_time: String?,
        @Field("phone") phone: String?
    ): Single<CreateCardResponse>

    /**
     * The card is picked by pan together with client_id and phone. Any null argument is dropped,
     * so with all four null the form body is empty.
     */
    @FormUrlEncoded
    @POST("delete_client_card")
    fun deleteClientCard(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") client_id: String?,
        @Field("current_time") current_time: String?,
        @Field("pan") pan: String?,
        @Field("phone") phone: String?
    ): Single<DeleteCardResponse>

    /**
     * It takes the same client_id, current_time and phone trio as createPaymentCard, but sends it
     * as query parameters in the URL instead of a form body.
     */
    @GET("get_client_cards")
    fun getClientCardList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") client_id: String?,
        @Query("current_time") current_time: String?,
        @Query("phone") phone: String?
    ): Single<CardListResponse>

    /**
     * The customer is identified by client_phone here, not by phone. type and value are plain
     * strings, so the caller chooses how the tip amount is written. Null fields are left out.
     */
    @FormUrlEncoded
    @POST("tip_for_worker")
    fun sendTipsForWorker(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") client_id: String?,
        @Field("client_phone") client_phone: String?,
        @Field("current_time") current_time: String?,
        @Field("order_id") orderId: String?,
        @Field("type") type: String?,
        @Field("value") value: String?
    ): Single<WorkerTipsResponse>

    /**
     * grade is sent as a string, so a numeric rating must be converted by the caller, for example
     * 5 as "5". The reply is decoded as OrderRatingResponse.
     */
    @FormUrlEncoded
    @POST("send_response")
    fun sendResponse(
        @HeaderMap headerMap: Map<String, String>,
        @Field("current_time") currentTime: String?,
        @Field("grade") grade: String?,
        @Field("order_id") orderId: String?,
        @Field("text") text: String?
    ): Single<OrderRatingResponse>

    /**
     * current_time is non-null, so it always appears in the query. The page content comes back in
     * ConfidentialPageResponse.
     */
    @GET("get_confidential_page")
    fun getConfidentialPage(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): Single<ConfidentialPageResponse>

    /**
     * Same shape as getConfidentialPage, but it calls get_agreement_page and decodes
     * AgreementPageResponse.
     */
    @GET("get_agreement_page")
    fun getAgreementPage(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): Single<AgreementPageResponse>

    @Multipart
    @POST("update_client_profile")
    fun updateProfile(
        @HeaderMap headerMap: Map<String, String>,
        @Part("birthday") birthday: RequestBody?,
        @Part("client_id") client_id: RequestBody?,
        @Part("current_time") current_time: RequestBody?,
        @Part("email") email: RequestBody?,
        @Part("name") name: RequestBody?,
        @Part("new_phone") new_phone: RequestBody?,
        @Part("old_phone") old_phone: RequestBody?,
        @Part file: MultipartBody.Part?,
        @Part("patronymic") patronymic: RequestBody?,
        @Part("surname") surname: RequestBody?
    ): Single<UpdateProfileResponse>

    /**
     * Suspend twin of updateProfile with identical parts. A change to the endpoint's parts must be
     * made in both methods.
     */
    @Multipart
    @POST("update_client_profile")
    suspend fun updateProfileRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Part("birthday") birthday: RequestBody?,
        @Part("client_id") client_id: RequestBody?,
        @Part("current_time") current_time: RequestBody?,
        @Part("email") email: RequestBody?,
        @Part("name") name: RequestBody?,
        @Part("new_phone") new_phone: RequestBody?,
        @Part("old_phone") old_phone: RequestBody?,
        @Part file: MultipartBody.Part?,
        @Part("patronymic") patronymic: RequestBody?,
        @Part("surname") surname: RequestBody?
    ): UpdateProfileResponse

    /**
     * This also hits update_client_profile, but as a url-encoded form with no file part. It sends
     * the corp_ and passport_number fields that the multipart variants lack. Null fields are
     * omitted.
     */
    @FormUrlEncoded
    @POST("update_client_profile")
    suspend fun updateProfileOrganization(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") client_id: String?,
        @Field("corp_address") corp_address: String?,
        @Field("corp_inn") corp_inn: String?,
        @Field("corp_name") corp_name: String?,
        @Field("current_time") current_time: String?,
        @Field("email") email: String?,
        @Field("name") name: String?,
        @Field("new_phone") new_phone: String?,
        @Field("old_phone") old_phone: String?,
        @Field("passport_number") passport_number: String?,
        @Field("surname") surname: String?
    ): UpdateProfileResponse

    /**
     * A null type is dropped. For example, a null type with city "1" and page "1" requests
     * get_news?city_id=1&current_time=…&page=1.
     */
    @GET("get_news")
    fun getNews(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("type") type: String?
    ): Single<ProviderNewsListResponse>

    /**
     * The returned Call sends nothing by itself. execute() blocks the calling thread and enqueue()
     * delivers on a callback. A Call runs once, so use clone() to send it again.
     */
    @GET("get_news")
    fun getNewsAsync(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("type") type: String?
    ): Call<ProviderNewsListResponse>

    /**
     * Suspend form of the same get_news query. It returns the body directly and throws on HTTP or
     * network failure.
     */
    @GET("get_news")
    suspend fun getNewsRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("type") type: String?
    ): ProviderNewsListResponse

    /**
     * Retrofit puts id into the {id} segment, URL-encoded, so a "/" inside id becomes %2F and
     * stays in one segment. For example, id "42" requests get_news/42. A null id makes Retrofit
     * throw, which is why the type is non-null.
     */
    @GET("get_news/{id}")
    fun getSingleNews(
        @HeaderMap headerMap: Map<String, String>,
        @Path("id") id: String,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String
    ): Single<ProviderNewsResponse>

    /**
     * current_time is the only query value. The reply is decoded as CompanyInfoResponse.
     */
    @GET("get_info_page")
    fun getInfoPage(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): Single<CompanyInfoResponse>

    /**
     * All four query values are non-null, so each always appears. date is a plain string, so its
     * format is set by the caller.
     */
    @GET("get_boat")
    fun getBoat(
        @HeaderMap headerMap: Map<String, String>,
        @Query("boat_id") boatId: String,
        @Query("client_id") client_id: String,
        @Query("current_time") currentTime: String,
        @Query("date") date: String
    ): Single<GetBoatResponse>

    /**
     * Latitude and longitude go as strings named lat and lon. Their decimal formatting is the
     * caller's choice, for example 55.75 sent as "55.75".
     */
    @GET("get_boats_for_order")
    suspend fun getBoatsForOrder(
        @HeaderMap headerMap: Map<String, String>,
        @Query("car_class_id") carClassId: String,
        @Query("current_time") currentTime: String,
        @Query("lat") latitude: String,
        @Query("lon") longitude: String,
        @Query("tariff_id") tariffId: String
    ): BoatsForOrderResponse

    /**
     * The dock is chosen by dock_id, and both query values are always sent.
     */
    @GET("get_dock")
    suspend fun getDock(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("dock_id") dockId: String
    ): GetDockResponse

    /**
     * Only current_time is sent. On a suspend call, a failed round trip surfaces as an exception
     * thrown to the caller.
     */
    @GET("ping")
    suspend fun getPing(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): PingResponse

    /**
     * A null type is left out of the query. provider_id is always sent.
     */
    @GET("get_provider_sections")
    suspend fun getProviderSectionsRequest(
        @HeaderMap headers: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("provider_id") providerId: String,
        @Query("type") type: String?
    ): ProviderSectionResponse

    /**
     * A null section_id is left out of the query.
     */
    @GET("get_provider_items")
    suspend fun getProviderItems(
        @HeaderMap headers: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("provider_id") providerId: String,
        @Query("section_id") sectionId: String?
    ): ProviderItemsResponse

    /**
     * A null provider_id, specialization_id or tariff_id is left out of the query.
     */
    @GET("get_providers")
    fun getProviders(
        @HeaderMap headers: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("provider_id") providerId: String?,
        @Query("specialization_id") specializationId: String?,
        @Query("tariff_id") tariffId: String?
    ): Single<ProvidersResponse>

    /**
     * Suspend counterpart of getProviders that also sends badge_id. Null filters are left out of
     * the query.
     */
    @GET("get_providers")
    suspend fun getProvidersAsync(
        @HeaderMap headers: Map<String, String>,
        @Query("badge_id") badgeId: String?,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("provider_id") providerId: String?,
        @Query("specialization_id") specializationId: String?,
        @Query("tariff_id") tariffId: String?
    ): ProvidersResponse

    /**
     * The endpoint, parameters and return type are identical to getSpecializationsRequest. A
     * change to get_specializations must be mirrored in both.
     */
    @GET("get_specializations")
    suspend fun getSpecializations(
        @HeaderMap headers: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String
    ): SpecializationResponse

    /**
     * This is a duplicate of getSpecializations. Either can be called from a coroutine, and both
     * return SpecializationResponse.
     */
    @GET("get_specializations")
    suspend fun getSpecializationsRequest(
        @HeaderMap headers: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("page") page: String
    ): SpecializationResponse

    /**
     * All six query values are non-null, so each always appears, in declaration order starting
     * with current_time. The reply uses the same GetProductOffersResponse type as
     * getProductOffers.
     */
    @GET("get_favorite_product_list")
    suspend fun getFavoriteProductList(
        @HeaderMap headers: Map<String, String>,
        @Query("current_time") currentTime:String,
        @Query("address_id") addressId:String,
        @Query("city_id") cityId:String,
        @Query("client_id") clientId: String,
        @Query("provider_id") providerId: String,
        @Query("page") page: String
    ):GetProductOffersResponse

    /**
     * The offers are scoped by address_id, city_id and provider_id, all of them required.
     */
    @GET("get_product_offers")
    suspend fun getProductOffers(
        @HeaderMap headerMap: Map<String, String>,
        @Query("address_id") addressId: String,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("provider_id") providerId: String
    ): GetProductOffersResponse

    /**
     * Unlike searchItemsRequest, this call has no filter parameter. A null badge_id or search is
     * left out of the query.
     */
    @GET("search_items")
    fun searchItems(
        @HeaderMap headers: Map<String, String>,
        @Query("badge_id") badgeId: String?,
        @Query("current_time") currentTime: String,
        @Query("page") page: String,
        @Query("provider_id") providerId: String,
        @Query("search") search: String?
    ): Single<SearchProductListResponse>

    /**
     * Adds the filter, type and brand_id query parameters over searchItems. A null one is left out
     * of the query.
     */
    @GET("search_items")
    suspend fun searchItemsRequest(
        @HeaderMap headers: Map<String, String>,
        @Query("badge_id") badgeId: String?,
        @Query("current_time") currentTime: String,
        @Query("filter") filter: String? = null,
        @Query("page") page: String,
        @Query("provider_id") providerId: String,
        @Query("search") search: String?,
        @Query("type") type: String? = null,
        @Query("brand_id") brandId: String? = null
    ): SearchProductListResponse

    /**
     * Annotation order does not matter to Retrofit. isFavorite goes as a string field.
     */
    @POST("set_product_favorite")
    @FormUrlEncoded
    suspend fun setProductFavorite(
        @HeaderMap headers: Map<String,String>,
        @Field("city_id") cityId: String,
        @Field("client_id") clientId: String,
        @Field("current_time") currentTime:String,
        @Field("is_favorite") isFavorite:String,
        @Field("item_id") itemId:String
    ):SetProductFavoriteResponse

    /**
     * Stories are listed per city_id, and both values are always sent.
     */
    @GET("get_story_list")
    suspend fun getStoryListRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String
    ):GetStoryListResponse

    /**
     * externalData is sent as update_external_data and is dropped when null. The other three query
     * values are always present.
     */
    @GET("get_client_balance")
    suspend fun getClientBalance(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("phone") phone: String,
        @Query("update_external_data") externalData: String?
    ): ClientBalancesResponse

    /**
     * Single variant of get_client_own_addresses. favoriteAddressRequest calls the same endpoint
     * as a suspend function with nullable arguments.
     */
    @GET("get_client_own_addresses")
    fun getClientOwnAddresses(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("phone") phone: String
    ): Single<ClientOwnAddressResponse>

    /**
     * Both query values are nullable and are omitted when null. The reply is decoded as
     * PromoCodeResponse.
     */
    @GET("get_active_promocode")
    suspend fun getActivePromocode(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") clientId: String?,
        @Query("current_time") currentTime: String?
    ): PromoCodeResponse

    /**
     * This takes only current_time and decodes DownloadLinksResponse. Nothing is sent until the
     * Single is subscribed.
     */
    @GET("get_download_links")
    fun getDownloadLinks(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): Single<DownloadLinksResponse>

    /**
     * referral_id is a non-null String, so it is always in the form. current_time and phone are
     * dropped when null.
     */
    @FormUrlEncoded
    @POST("activate_referral_system")
    fun activateReferralSystem(
        @HeaderMap headerMap: Map<String, String>,
        @Field("current_time") currentTime: String?,
        @Field("phone") phone: String?,
        @Field("referral_id") referral_id: String
    ): Single<ActivateReferralSystemResponse>

    /**
     * Like activateReferralSystem, but it sends a code instead of a referral_id and decodes
     * ReferralSystemResponse.
     */
    @FormUrlEncoded
    @POST("activate_referral_system_code")
    fun activateReferralSystemCode(
        @HeaderMap headerMap: Map<String, String>,
        @Field("code") code: String?,
        @Field("current_time") currentTime: String?,
        @Field("phone") phone: String?
    ): Single<ReferralSystemResponse>

    /**
     * The cars, docks and boats of a tariff around a point (GetMapObjectsResponse).
     */
    @GET("get_map_objects")
    fun getMapObjects(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("tariff_id") tariffId: String
    ): Single<GetMapObjectsResponse>

    /**
     * Both query values are nullable and are omitted when null.
     */
    @GET("get_referral_system_list")
    fun getReferralSystemList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?
    ): Single<ReferralListResponse>

    /**
     * Single variant of get_client_history_address with non-null arguments.
     * historyAddressListRequest is the suspend variant, and it accepts nulls.
     */
    @GET("get_client_history_address")
    fun getClientHistoryAddress(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("phone") phone: String
    ): Single<ClientHistoryAddressesResponse>

    /**
     * clientData and taxiClientData are opaque strings, so any structure inside them is built by
     * the caller and form-encoded as one value each.
     */
    @FormUrlEncoded
    @POST("add_trip_client")
    fun addTripClient(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_data") clientData: String?,
        @Field("client_id") clientId: String?,
        @Field("current_time") currentTime: String?,
        @Field("taxi_client_data") taxiClientData: String?
    ): Single<AddClientToTripResponse>

    /**
     * Single form of get_client_profile. getClientProfileAsync sends the same two query values as
     * a suspend call.
     */
    @GET("get_client_profile")
    fun getClientProfile(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("phone") phone: String
    ): Single<ClientProfileResponse>

    /**
     * This is a suspend function, so the caller gets the decoded profile or a thrown exception.
     * There is no Single to subscribe to.
     */
    @GET("get_client_profile")
    suspend fun getClientProfileAsync(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("phone") phone: String
    ): ClientProfileResponse

    /**
     * Both fields are non-null and always sent in the POST body.
     */
    @FormUrlEncoded
    @POST("delete_client_profile")
    suspend fun deleteProfileRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") clientId: String,
        @Field("current_time") currentTime: String
    ):DeleteProfileResponse

    @FormUrlEncoded
    @POST("costing_order")
    fun costingOrder(
        @HeaderMap headerMap: Map<String, String>,
        @Field("additional_options") additionalOptions: String?,
        @Field("address") address: String?,
        @Field("bonus_payment") bonus_payment: String?,
        @Field("city_id") cityId: String?,
        @Field("current_time") current_time: String?,
        @Field("need_route_line") need_route_line: String?,
        @Field("order_time") orderTime: String?,
        @Field("phone") phone: String?,
        @FieldMap tariff_id: Map<String, String>
    ): Single<CostingOrderResponse>

    /**
     * sum is a string, so the caller formats the amount, for example 500 as "500". All three
     * fields are always sent.
     */
    @FormUrlEncoded
    @POST("get_refill_link")
    suspend fun getRefillPersonalLink(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") clientId: String,
        @Field("current_time") currentTime: String,
        @Field("sum") sum: String
    ):GetRefillPersonalResponse

    /**
     * The check is tied to an order_id as well as the client, and null fields are omitted from the
     * form.
     */
    @FormUrlEncoded
    @POST("check_client_card")
    fun checkCardBinding(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") client_id: String?,
        @Field("current_time") current_time: String?,
        @Field("order_id") orderId: String?,
        @Field("phone") phone: String?
    ): Single<CheckBankCardResponse>

    /**
     * A null car_class_id is left out; the other nine appear in the query even when empty.
     * Coordinates and radius are passed as strings.
     */
    @GET("get_cars")
    suspend fun carsRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("additional_options") additionalOptions: String,
        @Query("car_class_id") carClassId: String?,
        @Query("city_id") cityId: String,
        @Query("current_time") currentTime: String,
        @Query("except_car_models") exceptCarModels: String,
        @Query("from_lat") fromLat: String,
        @Query("from_lon") fromLon: String,
        @Query("payment") payment: String,
        @Query("radius") radius: String,
        @Query("worker_position") workerPosition: String
    ): GetCarsResponse

    /**
     * tarriffId is sent under the query name tariff_id. Both values are required.
     */
    @GET("get_accessible_car_models")
    fun getAccessibleCarModelRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("tariff_id") tarriffId: String
    ): Single<AccessibleCarsResponse>

    /**
     * A null orderId drops order_id from the query, leaving only current_time.
     */
    @GET("offer_order_worker_responses")
    fun getOfferOrderResponses(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String,
        @Query("order_id") orderId: String?
    ): Single<OfferWorkerListResponse>


    /**
     * This is a GET, so both values travel in the URL. Nulls are omitted.
     */
    @GET("callback_to_worker")
    fun getCallbackToWorker(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String?,
        @Query("order_id") orderId: String?
    ): Single<CallbackToWorkerResponse>

    /**
     * The three need_ flags are strings whose textual form the caller picks. Each null flag is
     * left out of the URL.
     */
    @GET("get_order_info")
    fun getOrderInfo(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String?,
        @Query("need_car_photo") need_car_photo: String?,
        @Query("need_driver_photo") need_driver_photo: String?,
        @Query("need_route_line") need_route_line: String?,
        @Query("order_id") orderId: String?
    ): Single<OrderInfoResponse>

    /**
     * All thirteen query values are nullable, and each null one is dropped. For example, with only
     * page "1" and page_size "20" set, the URL is get_orders_list?page=1&page_size=20.
     */
    @GET("get_orders_list")
    fun getOrderList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") client_id: String?,
        @Query("client_phone") client_phone: String?,
        @Query("current_time") currentTime: String?,
        @Query("end_date") end_date: String?,
        @Query("need_car_photo") need_car_photo: String?,
        @Query("need_driver_photo") need_driver_photo: String?,
        @Query("need_route_line") need_route_line: String?,
        @Query("page") page: String?,
        @Query("page_size") page_size: String?,
        @Query("route_polyline") route_polyline: String?,
        @Query("start_date") start_date: String?,
        @Query("status_group") status_group: String?,
        @Query("time_type") time_type: String?
    ): Single<OrderListResponse>

    /**
     * This POSTs to create_order but decodes PrepareOrderResponse. It sends the same 25 fields as
     * orderPriceRequest. Compared with createOrder, it lacks client_offered_price, idempotent_key
     * and require_prepayment. timeToOrder is sent under that exact camel-case name.
     */
    @FormUrlEncoded
    @POST("create_order")
    fun getOrderPrice(
        @HeaderMap headerMap: Map<String, String>,
        @Field("additional_options") additionalOptions: String?,
        @Field("address") address: String?,
        @Field("bonus_payment") bonus_payment: String?,
        @Field("city_id") cityId: String?,
        @Field("client_id") client_id: String?,
        @Field("client_passenger_lastname") client_passenger_lastname: String?,
        @Field("client_passenger_name") client_passenger_name: String?,
        @Field("client_passenger_phone") client_passenger_phone: String?,
        @Field("client_passenger_secondname") client_passenger_secondname: String?,
        @Field("client_phone") client_phone: String?,
        @Field("comment") comment: String?,
        @Field("company_id") company_id: String?,
        @Field("current_time") current_time: String?,
        @Field("delivery_info") delivery_info: String?,
        @Field("device_token") device_token: String?,
        @Field("except_car_models") except_car_models: String?,
        @Field("need_route_line") need_route_line: String?,
        @Field("order_time") orderTime: String?,
        @Field("pan") pan: String?,
        @Field("pay_type") pay_type: String?,
        @Field("promo_code") promo_code: String?,
        @Field("tariff_id") tariff_id: String?,
        @Field("timeToOrder") timeToOrder: String?,
        @Field("type_request") type_request: String?,
        @Field("unit_quantity") unit_quantity: String?
    ): Single<PrepareOrderResponse>

    /**
     * filter[type] is one literal query parameter name. Retrofit percent-encodes the brackets in
     * the URL. When filterType is null, the whole parameter is dropped.
     */
    @GET("get_own_trips_list")
    fun getOwnTripList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") clientId: String?,
        @Query("current_time") currentTime: String?,
        @Query("filter[type]") filterType: String?
    ): Single<TripsListResponse>

    /**
     * Single variant of the three get_tariffs_list methods, which all share the same nullable
     * query values.
     */
    @GET("get_tariffs_list")
    fun getTariffList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String?,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?
    ): Single<TariffListResponse>

    /**
     * Suspend variant of get_tariffs_list. It returns TariffListResponse directly and throws on
     * failure.
     */
    @GET("get_tariffs_list")
    suspend fun tariffListRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String?,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?
    ): TariffListResponse

    /**
     * Call variant of get_tariffs_list. The request goes out only on execute() or enqueue(), and
     * only once per Call instance.
     */
    @GET("get_tariffs_list")
    fun getTariffListRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String?,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?
    ): Call<TariffListResponse>

    /**
     * Both values are nullable and are omitted when null. The reply is decoded as
     * TariffGroupListResponse.
     */
    @GET("get_tariff_groups_list")
    fun getTariffGroupList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String?,
        @Query("current_time") currentTime: String?
    ): Single<TariffGroupListResponse>

    /**
     * A trip is picked by trip_id together with tenant_id and client_id. Null values are dropped
     * from the query.
     */
    @GET("get_trip_info")
    fun getTripInfo(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") clientId: String?,
        @Query("current_time") currentTime: String?,
        @Query("tenant_id") tenantId: String?,
        @Query("trip_id") tripId: String?
    ): Single<TripInfoResponse>

    /**
     * The reply uses the same TripsListResponse type as getOwnTripList, but the list is filtered
     * by a plain type parameter.
     */
    @GET("get_trips_list")
    fun getTripList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("client_id") clientId: String?,
        @Query("current_time") currentTime: String?,
        @Query("tenant_id") tenantId: String?,
        @Query("type") type: String?
    ): Single<TripsListResponse>

    /**
     * Only current_time is sent. The settings come back as SettingsResponse from a suspend call.
     */
    @GET("settings")
    suspend fun getSettings(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String
    ): SettingsResponse

    /**
     * The tenant's cities are requested with current_time alone.
     */
    @GET("get_tenant_city_list")
    suspend fun getTenantCityList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String): TenantCityResult

    /**
     * Suspend twin of getClientHistoryAddress, except that all three values may be null and are
     * then omitted.
     */
    @GET("get_client_history_address")
    suspend fun historyAddressListRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("city_id") cityId: String?,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?): ClientHistoryAddressesResponse

    /**
     * Suspend twin of getClientOwnAddresses with nullable values. It decodes the same
     * ClientOwnAddressResponse.
     */
    @GET("get_client_own_addresses")
    suspend fun favoriteAddressRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Query("current_time") currentTime: String?,
        @Query("phone") phone: String?): ClientOwnAddressResponse

    /**
     * pushService is sent as service_push. The form goes to send_password, and any null field is
     * omitted.
     */
    @FormUrlEncoded
    @POST("send_password")
    suspend fun sendPhone(
        @HeaderMap headerMap: Map<String, String>,
        @Field("city_id") cityId: String?,
        @Field("current_time") currentTime: String?,
        @Field("phone") phone: String?,
        @Field("service_push") pushService: String?,
        @Field("uuid") uuid: String?
    ): SendPhoneResponse

    /**
     * This shares the city_id, phone, service_push and uuid field names with sendPhone and adds
     * password, device_token and referral_code. Null fields are omitted.
     */
    @FormUrlEncoded
    @POST("accept_password")
    suspend fun sendPasswordFromSms(
        @HeaderMap headerMap: Map<String, String>,
        @Field("city_id") cityId: String?,
        @Field("current_time") currentTime: String?,
        @Field("device_token") deviceToken: String?,
        @Field("password") password: String?,
        @Field("phone") phone: String?,
        @Field("referral_code") referralCode: String?,
        @Field("service_push") pushService: String?,
        @Field("uuid") uuid: String?
    ): SendSmsPasswordNewResponse

    /**
     * deviceName and pushToken go as device_name and push_token. Any null field is left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("update_push_token")
    suspend fun updatePushToken(
        @HeaderMap headerMap: Map<String, String>,
        @Field("city_id") cityId: String?,
        @Field("current_time") currentTime: String?,
        @Field("device_name") deviceName: String?,
        @Field("push_token") pushToken: String?,
        @Field("service_push") pushService: String?,
        @Field("uuid") uuid: String?
    ): UpdatePushTokenResponse

    /**
     * The three nullable fields are dropped when null. The reply is decoded as RejectTripResponse.
     */
    @POST("reject_trip")
    @FormUrlEncoded
    fun rejectTrip(
        @HeaderMap headerMap: Map<String, String>,
        @Field("client_id") clientId: String?,
        @Field("current_time") currentTime: String?,
        @Field("trip_id") tripId: String?
    ): Single<RejectTripResponse>


    /**
     * This GET takes request_id and decodes UpdateWorkerOfferResponseResult. Null values are
     * omitted from the URL.
     */
    @GET("update_order_offer_response_result")
    fun updateOrderOfferResponseResult(
        @HeaderMap headerMap: Map<String, String>
        , @Query("current_time") currentTime: String?
        , @Query("phone") phone: String?
        , @Query("request_id") requestId: String?
    ): Single<UpdateWorkerOfferResponseResult>

    /**
     * This is a GET even though it carries a status change, so all five values, including
     * worker_response_uuid, appear in the URL.
     */
    @GET("update_order_offer_response")
    fun updateOrderOfferResponse(
        @HeaderMap headerMap: Map<String, String>
        , @Query("current_time") currentTime: String?
        , @Query("order_id") orderId: String?
        , @Query("phone") phone: String?
        , @Query("status") status: String?
        , @Query("worker_response_uuid") worker_response_uuid: String?
    ): Single<UpdateWorkerOfferResponse>

    /**
     * Takes an update_id and decodes UpdateOrderResponseResult. Null values are omitted.
     */
    @GET("update_order_result")
    fun updateOrderResult(
        @HeaderMap headerMap: Map<String, String>
        , @Query("current_time") currentTime: String?
        , @Query("phone") phone: String?
        , @Query("update_id") updateId: String?
    ): Single<UpdateOrderResponseResult>

    /**
     * This posts order changes, including client_offered_price, payment and pan, as nullable form
     * fields. A null field is left out rather than cleared.
     */
    @FormUrlEncoded
    @POST("update_order")
    fun updateOrder(
        @HeaderMap headerMap: Map<String, String>,
        @Field("address") address: String?,
        @Field("client_offered_price") client_offered_price: String?,
        @Field("company_id") company_id: String?,
        @Field("current_time") currentTime: String?,
        @Field("order_id") orderId: String?,
        @Field("pan") pan: String?,
        @Field("payment") payment: String?,
        @Field("phone") phone: String?
    ): Single<UpdateOrderResponse>

    /**
     * A null comment is left out; the other fields are always sent.
     */
    @FormUrlEncoded
    @POST("reject_order")
    fun rejectOrder(
        @HeaderMap headerMap: Map<String, String>,
        @Field("comment") comment: String?,
        @Field("current_time") currentTime: String,
        @Field("order_id") orderId: String,
        @Field("status_id") statusId: String
    ): Single<RejectOrderResponse>

    /**
     * Every field but intercom is a non-null String, so the form always carries them; a null
     * intercom is left out. Fields the user left blank still go out as empty values. lat and lon
     * are passed as strings, so their formatting is up to the caller.
     */
    @FormUrlEncoded
    @POST("create_client_own_address")
    suspend fun createClientOwnAddress(
        @HeaderMap headerMap: Map<String, String>,
        @Field("apt") apt: String,
        @Field("city") city: String,
        @Field("comment") comment: String,
        @Field("current_time") currentTime: String,
        @Field("floor") floor: String,
        @Field("house") house: String,
        @Field("housing") housing: String,
        @Field("intercom") intercom: String?,
        @Field("label") label: String,
        @Field("lat") lat: String,
        @Field("lon") lon: String,
        @Field("phone") phone: String,
        @Field("porch") porch: String,
        @Field("street") street: String,
        @Field("type") type: String
    ): ClientOwnAddressUpdateResponse

    /**
     * Same fields as createClientOwnAddress plus id, which picks the address to update. All fields
     * but a null intercom are always sent.
     */
    @FormUrlEncoded
    @POST("update_client_own_address")
    suspend fun updateClientOwnAddress(
        @HeaderMap headerMap: Map<String, String>,
        @Field("apt") apt: String,
        @Field("city") city: String,
        @Field("comment") comment: String,
        @Field("current_time") currentTime: String,
        @Field("floor") floor: String,
        @Field("house") house: String,
        @Field("housing") housing: String,
        @Field("id") id: String,
        @Field("intercom") intercom: String?,
        @Field("label") label: String,
        @Field("lat") lat: String,
        @Field("lon") lon: String,
        @Field("phone") phone: String,
        @Field("porch") porch: String,
        @Field("street") street: String,
        @Field("type") type: String
    ): ClientOwnAddressUpdateResponse

    /**
     * The address to remove is chosen by id, the same field name that updateClientOwnAddress uses.
     * All three fields are always sent.
     */
    @FormUrlEncoded
    @POST("delete_client_own_address")
    suspend fun deleteClientOwnAddress(
        @HeaderMap headerMap: Map<String, String>,
        @Field("current_time") currentTime: String,
        @Field("id") id: String,
        @Field("phone") phone: String
    ): ClientOwnAddressUpdateResponse

    /**
     * Suspend twin of getOrderPrice with the same 25 fields, also decoding PrepareOrderResponse.
     * The two methods must be changed together.
     */
    @FormUrlEncoded
    @POST("create_order")
    suspend fun orderPriceRequest(
        @HeaderMap headerMap: Map<String, String>,
        @Field("additional_options") additionalOptions: String?,
        @Field("address") address: String?,
        @Field("bonus_payment") bonus_payment: String?,
        @Field("city_id") cityId: String?,
        @Field("client_id") client_id: String?,
        @Field("client_passenger_lastname") client_passenger_lastname: String?,
        @Field("client_passenger_name") client_passenger_name: String?,
        @Field("client_passenger_phone") client_passenger_phone: String?,
        @Field("client_passenger_secondname") client_passenger_secondname: String?,
        @Field("client_phone") client_phone: String?,
        @Field("comment") comment: String?,
        @Field("company_id") company_id: String?,
        @Field("current_time") current_time: String?,
        @Field("delivery_info") delivery_info: String?,
        @Field("device_token") device_token: String?,
        @Field("except_car_models") except_car_models: String?,
        @Field("need_route_line") need_route_line: String?,
        @Field("order_time") orderTime: String?,
        @Field("pan") pan: String?,
        @Field("pay_type") pay_type: String?,
        @Field("promo_code") promo_code: String?,
        @Field("tariff_id") tariff_id: String?,
        @Field("timeToOrder") timeToOrder: String?,
        @Field("type_request") type_request: String?,
        @Field("unit_quantity") unit_quantity: String?
    ): PrepareOrderResponse

    /**
     * It sends 28 fields, the 25 of getOrderPrice plus client_offered_price, idempotent_key and
     * require_prepayment. The arguments are fixed when the Single is built, so resubscribing, for
     * example through a retry operator, repeats the POST with the same idempotent_key.
     */
    @FormUrlEncoded
    @POST("create_order")
    fun createOrder(
        @HeaderMap headerMap: Map<String, String>,
        @Field("additional_options") additionalOptions: String?,
        @Field("address") address: String?,
        @Field("bonus_payment") bonus_payment: String?,
        @Field("city_id") cityId: String?,
        @Field("client_id") client_id: String?,
        @Field("client_offered_price") client_offered_price: String?,
        @Field("client_passenger_lastname") client_passenger_lastname: String?,
        @Field("client_passenger_name") client_passenger_name: String?,
        @Field("client_passenger_phone") client_passenger_phone: String?,
        @Field("client_passenger_secondname") client_passenger_secondname: String?,
        @Field("client_phone") client_phone: String?,
        @Field("comment") comment: String?,
        @Field("company_id") company_id: String?,
        @Field("current_time") current_time: String?,
        @Field("delivery_info") delivery_info: String?,
        @Field("device_token") device_token: String?,
        @Field("except_car_models") except_car_models: String?,
        @Field("idempotent_key") idempotentKey: String?,
        @Field("need_route_line") need_route_line: String?,
        @Field("order_time") orderTime: String?,
        @Field("pan") pan: String?,
        @Field("pay_type") pay_type: String?,
        @Field("promo_code") promo_code: String?,
        @Field("require_prepayment") require_prepayment: String?,
        @Field("tariff_id") tariff_id: String?,
        @Field("timeToOrder") timeToOrder: String?,
        @Field("type_request") type_request: String?,
        @Field("unit_quantity") unit_quantity: String?
    ): Single<CreateOrderResponse>


}
