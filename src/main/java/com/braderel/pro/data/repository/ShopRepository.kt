/*
 * Serves the shop screens by combining calls to the server through ClientApi with reads and writes
 * to the local tables behind ShopDao. Most network methods build a sorted TreeMap of the request's
 * query values, stamped with the current time in milliseconds, and pass it to headers(). They then
 * run the ClientApi call inside safeApiCall on the injected dispatcher and return a RequestResult;
 * searchItems and the listener-based getProviderList instead subscribe with RxJava and report to a
 * RequestCallbackListener. The local methods wrap ShopDao: upserts look a row up first and then
 * update or insert, and some reads attach related rows before returning (addresses with their
 * polygons, cart promo info, a product's type list). Cart totals, stock checks and the choice of a
 * provider address by distance or delivery polygon are built from these local reads.
 */
package com.braderel.pro.data.repository

import android.content.Context
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.PagingSourceProduct
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CartItemPromoInfo
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.address.ProviderAddressPolygon
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.shop.GetProductOffersResponse
import com.braderel.pro.data.network.response.shop.ProviderItemResponse
import com.braderel.pro.data.network.response.shop.ProviderItemsResponse
import com.braderel.pro.data.network.response.shop.ProviderSectionResponse
import com.braderel.pro.data.network.response.shop.ProvidersResponse
import com.braderel.pro.data.network.response.shop.SearchProductListResponse
import com.braderel.pro.data.network.response.shop.SetProductFavoriteResponse
import com.braderel.pro.data.network.response.shop.SpecializationResponse
import com.braderel.pro.data.storage.dao.ShopDao
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DistanceGPS
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.toInt
import com.braderel.pro.util.polygon.PolygonUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.Date
import java.util.TreeMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * Repository over ClientApi and ShopDao. The dispatcher, Dispatchers.IO unless another is given,
 * is the one every safeApiCall runs on and the one deleteCartList launches on, so tests can pass
 * their own.
 */
class ShopRepository(
    val context: Context,
    val clientApi: ClientApi,
    private val shopDao: ShopDao,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseRepositoryImpl() {

    suspend fun getProviderItems(
        profile: Profile,
        providerId: String,
        sectionId: String?,
    ): RequestResult<ProviderItemsResponse> {
        // The same millisecond string goes into params and into the currentTime argument, so the
        // value handed to headers() matches the value sent with the request; every request method
        // below follows this pattern.
        val current_time = Date().time.toString()
        // params holds the same keys and values that go out as request arguments; being a TreeMap,
        // it reaches headers() in key order. Optional values are only added when non-null, so an
        // absent section_id is left out rather than sent empty.
        val params = TreeMap<String, String>().apply {
            put("current_time", current_time)
            put("provider_id", providerId)
            sectionId?.let { put("section_id", it) }
        }
        // safeApiCall runs the call on dispatcher and wraps the outcome in a RequestResult, so
        // this method returns a result value instead of throwing on a failed request.
        return safeApiCall(dispatcher) {
            clientApi.getProviderItems(
                headers = headers(context, profile, params),
                currentTime = current_time,
                providerId = providerId,
                sectionId = sectionId,
            )
        }
    }

    suspend fun getProviderSectionsRequest(
        profile: Profile,
        providerId: String,
        type: String?,
    ): RequestResult<ProviderSectionResponse> {
        val current_time = Date().time.toString()
        val params = TreeMap<String, String>().apply {
            put("current_time", current_time)
            put("provider_id", providerId)
            // type is optional; with a null type the key is left out of params and null is passed
            // to the API call.
            type?.let { put("type", it) }
        }
        return safeApiCall(dispatcher) {
            clientApi.getProviderSectionsRequest(
                headers = headers(context, profile, params),
                currentTime = current_time,
                providerId = providerId,
                type = type,
            )
        }
    }

    suspend fun setProductIsFavoriteFavorite(
        profile: Profile,
        isFavorite: Boolean,
        productId: String,
    ): RequestResult<SetProductFavoriteResponse> {
        // The flag goes out as a number in string form: true becomes "1" and false "0" through
        // toInt().
        val is_favorite = isFavorite.toInt().toString()
        val current_time = Date().time.toString()
        // The client and city ids come from the profile and appear both in params and as separate
        // arguments, so both places must change together.
        val params = TreeMap<String, String>().apply {
            put("client_id", profile.clientId)
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("item_id", productId)
            put("is_favorite", is_favorite)
        }
        return safeApiCall(dispatcher) {
            clientApi.setProductFavorite(
                headers = headers(context, profile, params),
                clientId = profile.clientId,
                cityId = profile.cityId,
                currentTime = current_time,
                isFavorite = is_favorite,
                itemId = productId,
            )
        }
    }

    suspend fun getFavoriteProductList(
        addressId: String,
        providerId: String,
        profile: Profile,
        page: String,
    ): RequestResult<GetProductOffersResponse> {
        val current_time = Date().time.toString()
        // page is passed through as a string without checks; the caller picks which page of
        // favorites to fetch.
        val params = TreeMap<String, String>().apply {
            put("current_time", current_time)
            put("address_id", addressId)
            put("city_id", profile.cityId)
            put("client_id", profile.clientId)
            put("provider_id", providerId)
            put("page", page)
        }
        return safeApiCall(dispatcher) {
            clientApi.getFavoriteProductList(
                headers = headers(context, profile, params),
                currentTime = current_time,
                addressId = addressId,
                cityId = profile.cityId,
                clientId = profile.clientId,
                providerId = providerId,
                page = page,
            )
        }
    }

    /**
     * Returns a cold Flow that the paging library drives; PagingSourceProduct calls back into this
     * repository to load each page.
     */
    fun getPageProduct(
        addressId: String?,
        providerId: String,
        profile: Profile,
        productItemToProductMapper: ProductItemToProductMapper,
        tariffId: String,
    ): Flow<PagingData<IHasId>> {
        // Pages hold 20 items, and the first load is also 20. The next page is requested 5 items
        // before the edge, and at most 100 items (5 pages) stay loaded before old pages are
        // dropped. Paging needs maxSize of at least pageSize + 2 * prefetchDistance, here 20 + 2 *
        // 5 = 30. A fresh PagingSourceProduct is built on every invalidation.
        return Pager(
            config = PagingConfig(
                pageSize = 20,
                prefetchDistance = 5,
                enablePlaceholders = false,
                initialLoadSize = 20,
                maxSize = 100
            ),
            pagingSourceFactory = {
                PagingSourceProduct(
                    productItemToProductMapper = productItemToProductMapper,
                    shopRepository = this@ShopRepository,
                    addressId = addressId,
                    providerId = providerId,
                    profile = profile,
                    tariffId = tariffId,
                )
            },
        ).flow
    }


    /**
     * Callback variant of product search: the outcome is delivered through listener rather than
     * returned, and the subscription is kept in compositeDisposable.
     */
    fun searchItems(
        profile: Profile,
        providerId: String,
        page: Int,
        text: String?,
        badgeId: String?,
        listener: RequestCallbackListener,
    ) {
        val current_time = Date().time.toString()
        val params = TreeMap<String, String>().apply {
            // badge_id is added only when a badge is given; with no badge the API call also gets
            // null.
            badgeId?.let { put("badge_id", it) }
            put("current_time", current_time)
            put("page", page.toString())
            put("provider_id", providerId)
            // URLEncoder writes spaces as "+", which is turned into "%20"; an encoded backslash,
            // "%5C", is dropped. For example "red shoe" becomes "red%20shoe". Only the params copy
            // is encoded; the search argument below gets the raw text.
            text?.let { put("search", URLEncoder.encode(it, "UTF-8").replace("+", "%20").replace("%5C", "")) }
        }
        val subscr = this.clientApi.searchItems(
            headers = headers(context, profile, params),
            badgeId = badgeId,
            currentTime = current_time,
            page = page.toString(),
            providerId = providerId,
            search = text,
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        // Keeping the disposable lets the base class cancel this request together with the others
        // it tracks.
        compositeDisposable.add(subscr)
    }

    suspend fun searchItemsRequest(
        profile: Profile,
        providerId: String,
        page: Int,
        text: String?,
        searchType: String?,
        value: String?,
    ): RequestResult<SearchProductListResponse> {
        val current_time = Date().time.toString()

        // Only searchType "sale_items" turns into the server type "discount"; any other value,
        // including null, sends no type at all.
        val type = if (searchType == "sale_items") "discount" else null
        val params = TreeMap<String, String>()

        // async and await are called without a receiver, so the repository itself provides the
        // coroutine scope; the block just fills params, and await makes sure it is done before
        // headers() reads it.
        val initBadgeAsync = async {
            params.apply {
                put("current_time", current_time)
                put("page", page.toString())
                put("provider_id", providerId)
                text?.let { put("search", URLEncoder.encode(it, "UTF-8").replace("+", "%20").replace("%5C", "")) }
                type?.let { put("type", it) }
                // value picks the key: "brands" goes in as brand_id, anything else as badge_id. So
                // value "brands" gives brand_id="brands", value "12" gives badge_id="12", and null
                // adds neither.
                value?.let { put(if (it != "brands") "badge_id" else "brand_id", it) }
            }
        }
        initBadgeAsync.await()

        return safeApiCall(dispatcher) {
            clientApi.searchItemsRequest(
                headers = headers(context, profile, params),
                currentTime = current_time,
                page = page.toString(),
                providerId = providerId,
                search = text,
                type = type,
                badgeId = if (value != "brands") value else null,
                brandId = if (value == "brands") "$value" else null,
            )
        }
    }


    suspend fun getItem(
        profile: Profile,
        productId: String,
    ): RequestResult<ProviderItemResponse> {
        // The product detail request is keyed by client as well as item, so it is sent with
        // client_id in params.
        val current_time = Date().time.toString()
        val params = TreeMap<String, String>().apply {
            put("client_id", profile.clientId)
            put("current_time", current_time)
            put("item_id", productId)
        }
        return safeApiCall(dispatcher) {
            clientApi.getItem(
                headers = headers(context, profile, params),
                clientId = profile.clientId,
                currentTime = current_time,
                itemId = productId,
            )
        }
    }


    // region -> Specialization
    fun upsertSpecialization(specialization: Specialization) {
        // Looks up by specializationId; an existing row is updated, otherwise a new one is
        // inserted.
        getSpecialization(specialization.specializationId)?.let {
            updateSpecialization(specialization)
        } ?: shopDao.insertSpecialization(specialization)
    }

    fun updateSpecialization(specialization: Specialization) = shopDao.updateSpecialization(specialization)

    fun getSpecialization(specializationId: String) = shopDao.getSpecialization(specializationId)

    fun getSpecializationList() = shopDao.getSpecializationList()

    fun deleteSpecialization(specializationId: String) = shopDao.deleteSpecialization(specializationId)

    fun deleteSpecializationList() = shopDao.deleteSpecializationList()
    // endregion

    // region -> Provider
    suspend fun getSpecializationList(
        profile: Profile,
        page: String,
    ): RequestResult<SpecializationResponse> {
        val current_time = Date().time.toString()

        val params = TreeMap<String, String>().apply {
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("page", page)
        }
        return safeApiCall(dispatcher) {
            clientApi.getSpecializations(
                headers = headers(context, profile, params),
                cityId = profile.cityId,
                currentTime = current_time,
                page = page,
            )
        }
    }

    suspend fun getSpecializationListRequest(
        profile: Profile,
        page: String,
    ): RequestResult<SpecializationResponse> {
        val current_time = Date().time.toString()

        val params = TreeMap<String, String>().apply {
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("page", page)
        }
        return safeApiCall(dispatcher) {
            clientApi.getSpecializationsRequest(
                headers = headers(context, profile, params),
                cityId = profile.cityId,
                currentTime = current_time,
                page = page,
            )
        }
    }

    /**
     * The stored provider row has no addresses of its own; they are loaded separately, each with
     * its polygons, and set on the returned object. A missing provider returns null without
     * loading addresses.
     */
    fun getProvider(providerId: String) = shopDao.getProvider(providerId)?.also {
        it.address = getProviderAddressList(providerId)
    }

    /**
     * Runs one address query per provider, plus one polygon query per address, to fill in every
     * provider's address list.
     */
    fun getProviderList() = shopDao.getProviderList().also {
        it.forEach { provider -> provider.address = getProviderAddressList(provider.providerId) }
    }

    fun upsertProvider(provider: Provider) {
        // Existence is checked by providerId; the new object then replaces the stored row or is
        // inserted.
        shopDao.getProvider(provider.providerId)?.let {
            updateProvider(provider)
        } ?: insertProvider(provider)
    }

    fun insertProvider(provider: Provider) = shopDao.insertProvider(provider)

    fun updateProvider(provider: Provider) = shopDao.updateProvider(provider)

    fun deleteProvider(providerId: String) = shopDao.deleteProvider(providerId)

    fun deleteProviderList() = shopDao.deleteProviderList()

    /**
     * Callback variant of the provider list request; threading and listener order match
     * searchItems.
     */
    fun getProviderList(
        profile: Profile,
        page: String,
        providerId: String?,
        specializationId: String?,
        tariffId: String?,
        listener: RequestCallbackListener,
    ) {
        val current_time = Date().time.toString()
        val params = TreeMap<String, String>().apply {
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("page", page)
            providerId?.let { put("provider_id", it) }
            specializationId?.let { put("specialization_id", it) }
            tariffId?.let { put("tariff_id", it) }
        }

        val subscribe = this.clientApi.getProviders(
            headers = headers(context, profile, params),
            cityId = profile.cityId,
            currentTime = current_time,
            page = page,
            providerId = providerId,
            specializationId = specializationId,
            tariffId = tariffId,
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.e(it) }
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe({ handleResponse(listener, it) }, { listener.onError(it) })

        compositeDisposable.add(subscribe)
    }

    suspend fun getProviderListRequest(
        profile: Profile,
        page: String,
        providerId: String?,
        specializationId: String?,
        tariffId: String?,
        badgeId: String?,
    ): RequestResult<ProvidersResponse> {
        val current_time = Date().time.toString()
        // badge_id, provider_id, specialization_id and tariff_id are all optional and are only put
        // in params when given, while the same nulls are passed to the API call.
        val params = TreeMap<String, String>().apply {
            badgeId?.let { put("badge_id", it) }
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("page", page)
            providerId?.let { put("provider_id", it) }
            specializationId?.let { put("specialization_id", it) }
            tariffId?.let { put("tariff_id", it) }
        }
        return safeApiCall(dispatcher) {
            clientApi.getProvidersAsync(
                headers = headers(context, profile, params),
                badgeId = badgeId,
                cityId = profile.cityId,
                currentTime = current_time,
                page = page,
                providerId = providerId,
                specializationId = specializationId,
                tariffId = tariffId,
            )
        }
    }
    // endregion

    // region -> Product
    fun getProductList(providerId: String) = shopDao.getProductList(providerId)

    /**
     * After loading a section's products, sets each product's photo to the URL of its first stored
     * image. Products with no stored images keep whatever photo the row already had.
     */
    fun getProductList(
        sectionId: String,
        providerId: String,
    ) = shopDao.getProductList(sectionId, providerId).also {
        it.forEach { productItem ->
            val imagesList = getProductImages(productItem)
            if (imagesList.isNotEmpty()) productItem.photo = imagesList[0].url
        }
    }

    fun upsertProduct(product: Product) {
        // sectionId must be non-null here, or the !! throws. The stored copy is compared with
        // equals: missing means insert, different means update, and an equal copy leaves the table
        // as it is.
        val prod = getProduct(product.productId, product.sectionId!!)
        if (prod == null) insertProduct(product)
        else if (prod != product) updateProduct(product)
        else Timber.i("upsert product not needed")
    }

    fun insertProduct(product: Product) = shopDao.insertProduct(product)

    fun updateProduct(product: Product) = shopDao.updateProduct(product)

    /**
     * Fills typesList from the type table, so this lookup returns a product together with its
     * types.
     */
    fun getProduct(productId: String) = shopDao.getProduct(productId)?.also { it.typesList = getProductTypeList(it.productId) }

    fun getProduct(
        productId: String,
        categoryId: String,
    ): Product? {
        // A category of "0" falls back to the id-only lookup, which also fills typesList. Any
        // other category uses the two-key DAO lookup, which does not load types.
        if (categoryId == "0") return getProduct(productId)
        return shopDao.getProduct(productId, categoryId)
    }

    suspend fun setProductCount(productId: String, providerId: String, count: Int) {
        shopDao.setProductCount(productId, providerId, count)
    }

    fun deleteProduct(productId: String) = shopDao.deleteProduct(productId)

    fun deleteProduct(id: Long) = shopDao.deleteProduct(id)

    fun deleteProductList() = shopDao.deleteProductList()

    //endregion -> Product


    // region -> CartItem
    fun upsertCartItem(cartItem: CartItem) {
        // tariffId must be non-null for the lookup. A cart row is matched by product, tariff and
        // type, so the same product with another type counts as a separate row.
        shopDao.getCartItem(cartItem.productId, cartItem.tariffId!!, cartItem.typeId)?.let {
            updateCartItem(cartItem)
        } ?: insertCartItem(cartItem)
    }

    fun insertCartItem(cartItem: CartItem) = shopDao.insertCartItem(cartItem)

    fun updateCartItem(cartItem: CartItem) = shopDao.updateCartItem(cartItem)

    suspend fun updateCartItemAsync(cartItem: CartItem) {
        shopDao.updateCartItemAsync(cartItem)
    }

    fun createCutlery(tariffId: String, name: String): CartItem? {
        val cartList = getCartList(tariffId)
        // An empty cart for this tariff gets no cutlery and returns null.
        if (cartList.isEmpty()) return null

        // The provider is taken from the first cart item, and both its providerId and the stored
        // provider must exist, or the !! throws.
        val provider = getProvider(cartList[0].providerId!!)!!
        var cutleryItem: CartItem? = null
        // Cutlery is added only when the provider's cutlery flag is "1" and no cutlery row exists
        // yet. Otherwise nothing is written and null is returned, even when cutlery is already in
        // the cart.
        if (provider.cutlery == "1" && shopDao.findCutlery() == null) {
            val item = CartItem(
                "cutlery",
                "cutlery",
                "0",
                name,
                null,
                "",
                1,
                provider.cutleryCost,
                provider.providerId,
                tariffId
            ).apply {
                // Pushes cutlery to the end of the list, since getCartList sorts by sort in
                // ascending order.
                sort = Integer.MAX_VALUE
            }
            cutleryItem = item

            insertCartItem(item)
            // A matching Product row with id "cutlery" is stored as well, so product lookups by
            // the cart item's productId find a name and price.
            Product().apply {
                productId = item.productId
                providerId = provider.providerId
                sectionId = item.sectionId
                this.name = name
                price = provider.cutleryCost
            }.also { shopDao.insertProduct(it) }
        }
        return cutleryItem
    }

    fun getCartSummaryCost(tariffId: String): Double = getCartSummaryCost(getCartList(tariffId))

    /**
     * Builds the total one cart row at a time. Cutlery uses the row's own price; other rows look
     * up each type id listed in typeId and use that type's cost.
     */
    private fun getCartSummaryCost(cartList: List<CartItem>): Double {
        var cost = 0.0
        cartList.forEach {
            if (it.productId == "cutlery") {
                // The discounted price wins over the plain price, and a missing price counts as 0.
                // For example priceWithDiscount null, price 5, additiveCost 0 and quantity 2 give
                // (5 + 0) * 2 = 10.
                cost += (((it.priceWithDiscount ?: it.price)?.toDouble() ?: 0.0) + it.additiveCost.toDouble()) * it.quantity
            } else {
                // typeId can list several types, and each one found adds its own cost times the
                // quantity. Types that are not in the table add nothing.
                CollectionHelper.convertStringToList(it.typeId).forEach { id ->
                    val productType = getProductType(it.productId, id)
                    if (productType != null) {
                        // Example: cost 100, costWithDiscount 80, additiveCost 20 and quantity 2
                        // give (80 + 20) * 2 = 200.
                        cost += (((productType.costWithDiscount ?: productType.cost)?.toDouble() ?: 0.0) + it.additiveCost.toDouble()) * it.quantity
                    }
                }
            }
        }
        return cost
    }

    @JvmOverloads
    fun getCartItem(productId: String, tariffId: String, typeId: String? = null): CartItem? {
        // Without a typeId the lookup matches by product and tariff only; with one it matches the
        // exact type row.
        return if (typeId == null) shopDao.getCartItem(productId, tariffId)
        else shopDao.getCartItem(productId, tariffId, typeId)
    }

    fun getCartItemCount(productId: String, tariffId: String): Int {
        var count = 0
        // Adds up quantities over every cart row of this product in the tariff, for example rows
        // of two types with quantities 2 and 3 give 5.
        shopDao.getCartList(productId, tariffId).forEach { count += it.quantity }
        return count
    }

    fun getCartList(tariffId: String): List<CartItem> {
        return shopDao.getCartList(tariffId).also {
            // Each item gets its promo info by its own cart row id, one query per item. sortedBy
            // then returns a new list in ascending sort order, so cutlery with Integer.MAX_VALUE
            // comes last.
            it.forEach { cartItem -> cartItem.promoInfo = shopDao.getCartPromoInfo(cartItem.id) }
        }.sortedBy { it.sort }
    }

    suspend fun getCartListAsync(tariffId: String): List<CartItem> {
        return shopDao.getCartListAsync(tariffId).also {
            // Suspending copy of getCartList with the same promo lookup and ordering.
            it.forEach { cartItem -> cartItem.promoInfo = shopDao.getCartPromoInfoAsync(cartItem.id) }
        }.sortedBy { it.sort }
    }

    fun deleteCartList(tariffId: String) {
        // Fire-and-forget: the delete is launched on dispatcher and this method returns before it
        // finishes. Callers that need the cart empty before going on should use
        // deleteCartListAsync.
        launch(dispatcher) {
            shopDao.deleteTariffCartListAsync(tariffId)
        }
    }

    suspend fun deleteCartListAsync(tariffId: String) {
        shopDao.deleteTariffCartListAsync(tariffId)
    }

    fun deletePromoFreeCartItems() = shopDao.deletePromoFreeCartItems()

    fun deleteCartItem(id: Long): Int {
        return shopDao.deleteCartItem(id)
    }

    suspend fun deleteCartItemAsync(id: Long): Int {
        return shopDao.deleteCartItemAsync(id)
    }

    fun deleteCartList() = shopDao.deleteCartList()
    // endregion


    // region -> CartItemPromoInfo
    fun upsertCartPromoInfo(promoInfo: CartItemPromoInfo) {
        // The existence check is by promoInfoId, and the object passed in then updates or is
        // inserted.
        shopDao.getCartPromoInfo(promoInfo.promoInfoId)?.let {
            updateCartPromoInfo(promoInfo)
        } ?: insertCartPromoInfo(promoInfo)
    }

    fun insertCartPromoInfo(promoInfo: CartItemPromoInfo) = shopDao.insertCartPromoInfo(promoInfo)

    fun updateCartPromoInfo(promoInfo: CartItemPromoInfo) = shopDao.updateCartPromoInfo(promoInfo)

    fun deleteCartPromoInfo(id: Long) = shopDao.deleteCartPromoInfo(id)

    fun deleteCartPromoInfoList() = shopDao.deleteCartPromoInfoList()
    // endregion


    // region -> ProductRemainders
    fun upsertProductRemainders(productRemainders: ProductRemainders): Long {
        // A row is matched by product, address and type together. The result is what the DAO
        // returns for the insert when the row is new, or the updated-row count widened to Long
        // when it already exists.
        val prRemains = getProductRemainders(productRemainders.productId, productRemainders.addressId, productRemainders.typeId)
        return if (prRemains == null) insertProductRemainders(productRemainders)
        else shopDao.updateProductRemainders(productRemainders).toLong()
    }

    fun insertProductRemainders(productRemainders: ProductRemainders) = shopDao.insertProductRemainders(productRemainders)

    // In stock when any type has a positive remainder or no type has remainders data
    fun isProductOnStock(
        product: Product,
        addressId: String,
    ): Boolean {
        var hasEmptyRemainders = false
        // Returns true at the first type whose remainder count is above zero. A type with no
        // remainders row for this address is skipped and does not change the result.
        getProductTypeList(product.productId).forEach {
            getProductRemainders(product.productId, addressId, it.typeId)?.apply {
                if (this.count > 0) return true
                hasEmptyRemainders = true
            }
        }
        // Traces: counts 0 and 3 give true at the second type; counts 0 and 0 give false; no
        // remainders rows at all, or no types, give true.
        return !hasEmptyRemainders
    }

    fun isProductOnStock(productId: String, addressId: String): Boolean {
        var hasEmptyRemainders = false
        // Same rule as the Product overload, but by id, with a warning when the product has no
        // types; an empty type list still returns true.
        getProductTypeList(productId).also {
            if (it.isEmpty()) {
                Timber.w("Type list of product $productId is empty")
            }
        }.forEach {
            getProductRemainders(productId, addressId, it.typeId)?.apply {
                if (this.count > 0) return true
                hasEmptyRemainders = true
            }
        }
        return !hasEmptyRemainders
    }

    fun isProductOnStock(
        productId: String,
        typeId: String,
        addressId: String,
    ) = getProductRemainders(productId, addressId, typeId)?.count ?: 1 > 0

    fun updateProductRemaindersCount(
        remaindersId: Long,
        count: String,
    ): Int = shopDao.updateProductRemaindersCount(remaindersId, count)

    fun getProductRemainders(productId: String, addressId: String) = shopDao.getProductRemainders(productId, addressId)

    fun getProductRemainders(
        productId: String,
        addressId: String,
        typeId: String,
    ): ProductRemainders? = shopDao.getProductRemainders(productId, addressId, typeId)

    fun deleteProductRemainders(id: Long) = shopDao.deleteProductRemainders(id)

    fun deleteProductRemaindersList() = shopDao.deleteProductRemaindersList()
    // endregion


    // region -> ProductType
    fun upsertProductType(productType: ProductType): Long {
        // Existence is checked by typeId alone. A new type returns the DAO's insert result, and an
        // existing one returns the updated-row count as Long.
        return if (getProductType(productType.typeId) == null) shopDao.insertProductType(productType)
        else shopDao.updateProductType(productType).toLong()
    }

    fun insertProductType(productType: ProductType) = shopDao.insertProductType(productType)

    fun updateProductType(productType: ProductType) {
        shopDao.updateProductType(productType)
    }

    fun getProductCount(productId: String): Int {
        var count = 0
        // Counts the product's cart quantity over every row, with no tariff filter, unlike
        // getCartItemCount.
        shopDao.getCartItem(productId).forEach { count += it.quantity }
        return count
    }

    fun getProductType(typeId: String) = shopDao.getProductType(typeId)

    /**
     * The discounted cost is used when present; otherwise cost must be non-null, or the !! throws.
     */
    fun getTypeCost(type: ProductType) = type.costWithDiscount?.toDouble() ?: type.cost!!.toDouble()

    /**
     * Same cost as getTypeCost, rounded to two decimal places with RoundUtils.
     */
    fun getTypeCostRounded(type: ProductType) = with(RoundUtils) { getTypeCost(type).round(2) }

    /**
     * A null DAO result becomes an empty list, so callers can iterate without a null check.
     */
    fun getProductTypeList(productId: String) = shopDao.getProductTypeList(productId) ?: emptyList()

    fun getProductType(
        productId: String,
        typeId: String,
    ) = shopDao.getProductType(productId, typeId)

    suspend fun getProductTypeAsync(
        productId: String,
        typeId: String,
    ): ProductType? = shopDao.getProductTypeAsync(productId, typeId)

    fun deleteProductType(id: Long) = shopDao.deleteProductType(id)

    fun deleteProductTypeList() = shopDao.deleteProductTypeList()
    // endregion


    // region -> Additive
    fun upsertProductAdditive(additive: Additive) {
        // Inserts when no row matches the additive's four keys; otherwise updates the stored row.
        if (!isProductAdditiveExist(additive)) {
            insertProductAdditive(additive)
        } else updateProductAdditive(additive)
    }

    /**
     * productId, sectionId and typeId must all be non-null here, or the !! throws; a row matches
     * only when all four keys agree.
     */
    fun isProductAdditiveExist(additive: Additive) = shopDao.getProductAdditive(
        additive.productId!!,
        additive.sectionId!!,
        additive.additiveId,
        additive.typeId!!
    ) != null


    fun insertProductAdditive(additive: Additive) = shopDao.insertProductAdditive(additive)

    fun updateProductAdditive(additive: Additive) = shopDao.updateProductAdditive(additive)

    fun getProductAdditives(productId: String) = shopDao.getProductAdditives(productId)

    fun getProductAdditives(
        productId: String,
        sectionId: String,
    ) = shopDao.getProductAdditives(productId, sectionId)

    /**
     * Unlike the one- and two-key overloads, this one turns a null DAO result into an empty list.
     */
    fun getProductAdditives(
        productId: String,
        sectionId: String,
        typeId: String,
    ) = shopDao.getProductAdditives(productId, sectionId, typeId) ?: emptyList()

    fun getProductAdditive(
        productId: String,
        sectionId: String,
        additiveId: String,
    ) = shopDao.getProductAdditive(productId, sectionId, additiveId)

    fun getProductAdditive(
        productId: String,
        sectionId: String,
        additiveId: String,
        typeId: String,
    ) = shopDao.getProductAdditive(productId, sectionId, additiveId, typeId)

    fun deleteProductAdditive(id: Long) = shopDao.deleteProductAdditive(id)

    fun deleteProductAdditiveList() = shopDao.deleteProductAdditiveList()
    // endregion


    // region -> ProviderAddress
    fun getNearestProviderAddress(
        providerId: String,
        location: LatLng?,
        considerAddressEnableState: Boolean = false,
    ): ProviderAddress? {
        // Without a location there is nothing to measure against, so no address is returned.
        if (null == location) return null
        val addresslist = getProviderAddressList(providerId)

        if (addresslist.isEmpty()) return null
        // Index 0 is the starting candidate only if it passes the same enable check that applies
        // to indexes 1 and up when considerAddressEnableState is true. Missing or
        // unparsable coordinates count as 0.0, so such an address is measured as if it sat at
        // latitude 0, longitude 0.
        var minAddress: ProviderAddress? = addresslist[0].takeIf { !considerAddressEnableState || it.isAddressEnabled }

        // Each later address is compared by distance to location, using DistanceGPS, against the
        // current best. The best distance is computed again on every pass rather than cached.
        if (addresslist.size > 1) {
            val size = addresslist.size
            var i = 1
            while (i < size) {
                val address = addresslist[i]
                // With considerAddressEnableState false, every address takes part; with it true,
                // disabled addresses are passed over.
                val isAddressEnabled = if (!considerAddressEnableState) true
                else address.isAddressEnabled
                if (isAddressEnabled) {
                    val newDistance = DistanceGPS.getDistance(
                        address.lat?.toDoubleOrNull() ?: 0.0,
                        address.lon?.toDoubleOrNull() ?: 0.0,
                        location.latitude,
                        location.longitude,
                    )
                    val minDistance = DistanceGPS.getDistance(
                        minAddress?.lat?.toDoubleOrNull() ?: 0.0,
                        minAddress?.lon?.toDoubleOrNull() ?: 0.0,
                        location.latitude,
                        location.longitude,
                    )
                    // A null best, which happens when address 0 was disabled, lets the first
                    // enabled address take its place. The strict "<" keeps the earlier address on
                    // a tie. Example: address 0 disabled and address 1 enabled gives address 1,
                    // and if every address is disabled the result is null.
                    if (minAddress == null || newDistance < minDistance) {
                        minAddress = address
                    }
                }

                i++
            }
        }

        return minAddress
    }

    /**
     * Walks addresses in list order and each address's polygons in their order, returning the
     * first polygon that contains the selected point, or null if none do.
     */
    fun getProviderAddressPolygon(providerId: String, selectedAddress: Point): ProviderAddressPolygon? {
        val providerAddressList = getProviderAddressList(providerId)
        val selectedAddressPoint = com.braderel.pro.util.polygon.Point.fromLatLng(selectedAddress.location)

        for (providerAddress in providerAddressList) {
            for (mPolygon in providerAddress.polygons) {
                if (PolygonUtils.isLocationExistInPolygon(selectedAddressPoint, mPolygon.polygon)) {
                    return mPolygon
                }
            }
        }
        return null
    }

    /**
     * True when at least one address has a polygon; an empty list gives false.
     */
    fun isProviderAddressesHasAnyPolygon(addressList: List<ProviderAddress>): Boolean =
        addressList.any { it.polygons.isNotEmpty() }

    /**
     * An unknown addressId counts as not enabled.
     */
    fun isProviderAddressesEnabled(addressId: String): Boolean =
        getProviderAddress(addressId)?.isAddressEnabled ?: false


    /**
     * Only addresses whose delivery type list contains deliveryType are checked. Among those, the
     * result is the id of an address with a polygon around the target point, and null if no
     * address qualifies.
     */
    fun getProviderAddressIdPolygonForSelectedLocation(
        addressList: List<ProviderAddress>,
        targetAddress: Point,
        deliveryType: String?,
    ): String? {
        var addressId: String? = null

        for (address in addressList) {
            if (CollectionHelper.convertStringToList(address.deliveryType).contains(deliveryType)) {
                for (polygon in address.polygons) {
                    val targetAddressPoint = com.braderel.pro.util.polygon.Point.fromLatLng(targetAddress.location)
                    val isPointInPolygon =
                        PolygonUtils.isLocationExistInPolygon(targetAddressPoint, polygon.polygon)

                    if (isPointInPolygon) {
                        Timber.i("Set address by polygon: '${address.label}'")
                        addressId = address.addressId
                        // break leaves only the polygon loop; later addresses are still checked,
                        // so when several match, the last one in list order decides addressId.
                        break
                    }
                }
            } else Timber.i("${address.label} is not allow $deliveryType")
        }

        return addressId
    }

    fun checkIfProviderAddressPolygonsContainsSelectedLocation(
        providerAddressId: String, selectedAddress: Address,
    ): Boolean {
        // Polygons are read from the table for this one address id, without going through its
        // provider.
        val providerAddressList = getProviderAddressPolygonList(providerAddressId)

        // Returns true at the first polygon containing the selected address's location; no
        // polygons or no match gives false.
        for (polygon in providerAddressList) {
            val targetAddressPoint = com.braderel.pro.util.polygon.Point.fromLatLng(selectedAddress.location)
            if (PolygonUtils.isLocationExistInPolygon(targetAddressPoint, polygon.polygon)) return true
        }

        return false
    }

    fun getProviderAddress(addressId: String) = shopDao.getProviderAddress(addressId)

    suspend fun getProviderAddressAsync(addressId: String) = shopDao.getProviderAddressAsync(addressId)

    fun getProviderAddress(providerId: String, addressId: String) = shopDao.getProviderAddress(providerId, addressId)

    /**
     * Each address gets its polygons from a separate query, and a null result is stored as an
     * empty list, so polygons is always a list after this call.
     */
    fun getProviderAddressList(providerId: String) = shopDao.getProviderAddressList(providerId).also {
        it.forEach { address ->
            address.polygons = shopDao.getProviderAddressPolygonList(address.addressId) ?: emptyList()
        }
    }

    fun getProviderAddressAvailableDeliveryTypeList(providerId: String, addressId: String?): List<String> {
        // A null address id is reported through ErrorUtils and gives an empty list rather than an
        // exception.
        if (addressId == null) {
            ErrorUtils.reportException(message = "Cant check delivery type list. Address id is null")
            return emptyList()
        }
        val addressList = getProviderAddressList(providerId)
        val typeList = ArrayList<String>().apply {
            addressList.forEach {
                // Gathers delivery types from every address of the provider whose id matches.
                // distinct() then drops repeats, so two rows with the same types give each type
                // once.
                if (it.addressId == addressId) addAll(CollectionHelper.convertStringToList(it.deliveryType))
            }
        }
        return  typeList.distinct()
    }

    /**
     * period is split at its "-". For example, "09:00-21:00" gives ("09:00", "21:00"). Without one,
     * both parts are the whole period.
     */
    fun getWorkingHours(address: ProviderAddress): Pair<String, String> {
        val startWorkingHour = address.period.substringBefore("-")
        val endWorkingHour = address.period.substring(address.period.indexOf("-") + 1)
        return startWorkingHour to endWorkingHour
    }

    fun upsertProviderAddress(address: ProviderAddress) {
        // Keyed by addressId; polygons are not written here and have their own upsert.
        getProviderAddress(address.addressId)?.let { updateProviderAddress(address) }
            ?: insertProviderAddress(address)
    }

    fun insertProviderAddress(address: ProviderAddress) = shopDao.insertProviderAddress(address)

    fun updateProviderAddress(address: ProviderAddress) = shopDao.updateProviderAddress(address)

    fun deleteProviderAddress(addressId: String) = shopDao.deleteProviderAddress(addressId)

    fun deleteProviderAddressList() = shopDao.deleteProviderAddressList()
    // endregion


    // region -> ProviderAddressPolygon
    fun upsertProviderAddressPolygon(polygon: ProviderAddressPolygon) {
        // A polygon is matched by polygonId and addressId together, so the same polygonId under
        // another address is a separate row.
        shopDao.getProviderAddressPolygon(polygon.polygonId, polygon.addressId)?.let {
            updateProviderAddressPolygon(polygon)
        } ?: insertProviderAddressPolygon(polygon)
    }

    fun insertProviderAddressPolygon(polygon: ProviderAddressPolygon) = shopDao.insertProviderAddressPolygon(polygon)

    fun updateProviderAddressPolygon(polygon: ProviderAddressPolygon) = shopDao.updateProviderAddressPolygon(polygon)

    fun getProviderAddressPolygon(addressId: String) = shopDao.getProviderAddressPolygon(addressId)

    fun getProviderAddressPolygonList(addressId: String) = shopDao.getProviderAddressPolygonList(addressId) ?: emptyList()

    fun deleteProviderAddressPolygon(polygonId: String) {
        shopDao.deleteProviderAddressPolygon(polygonId)
    }

    fun deleteProviderAddressPolygonList() = shopDao.deleteProviderAddressPolygonList()
    // endregion

    // region -> ProductImages
    fun upsertProductImage(product: Product, productPhoto: ProductPhoto) {
        // Always inserts the photo; no existing row is looked up first.
        shopDao.insertProductPhoto(productPhoto)
    }

    fun getProductImages(product: Product): List<ProductPhoto> {
        // Photos are keyed by product and section, so a product with no sectionId returns an empty
        // list without querying. A null DAO result also becomes empty.
        return shopDao.getProductPhotos(product.productId, product.sectionId ?: return emptyList()) ?: emptyList()
    }

    fun deleteProductImage(product: Product, imageId: Long) {
        // Nothing is deleted when the product has no sectionId.
        product.sectionId?.let { shopDao.deleteProductImage(product.productId, it, imageId) }
    }

    fun deleteProductImages(product: Product) {
        // Removes every photo stored for the product in its section; again a no-op without a
        // sectionId.
        product.sectionId?.let {shopDao.deleteProductImages(product.productId, it) }
    }
    // endregion


    // region -> Section
    fun getSection(sectionId: String) = shopDao.getSection(sectionId)

    fun getSectionByName(name: String) = shopDao.getSectionByName(name)

    fun getSectionList(providerId: String) = shopDao.getSectionList(providerId)

    fun upsertSection(section: Section){
        // Looked up by sectionId and compared with equals: missing means insert, different means
        // update, equal means no write.
        val prSection = getSection(section.sectionId)
        when {
            prSection == null -> insertSection(section)
            prSection!= section -> updateSection(section)
            else -> Timber.i("upsert section not needed")
        }
    }

    fun insertSection(section: Section) = shopDao.insertSection(section)

    fun updateSection(section: Section) = shopDao.updateSection(section)

    /**
     * Stores the checked flag on the section by id, without loading the section first.
     */
    fun setSectionChecked(sectionId: String, isChecked: Boolean) = shopDao.setSectionChecked(sectionId, isChecked)

    fun deleteSection(sectionId: String) = shopDao.deleteSection(sectionId)

    fun deleteSection(id: Long) = shopDao.deleteSection(id)

    fun deleteSectionList() = shopDao.deleteSectionList()
    // endregion


    // region -> ProductOffers
    suspend fun getProductOffersRequest(
        profile: Profile,
        providerId: String,
        addressId: String,
    ): RequestResult<GetProductOffersResponse> {
        // Offers are requested for one provider address in the profile's city.
        val current_time = Date().time.toString()
        val params = TreeMap<String, String>().apply {
            put("address_id", addressId)
            put("city_id", profile.cityId)
            put("current_time", current_time)
            put("provider_id", providerId)
        }
        return safeApiCall(dispatcher) {
            clientApi.getProductOffers(
                headers(context, profile, params),
                addressId = addressId,
                cityId = profile.cityId,
                currentTime = current_time,
                providerId = providerId,
            )
        }
    }
    // endregion


    // region -> Property
    fun insertProperty(property: Property) = shopDao.insertProperty(property)
    fun updateProperty(property: Property) = shopDao.updateProperty(property)
    fun getPropertyList(propertyId: String) = shopDao.getPropertyList() ?: emptyList()
    /**
     * A null DAO result becomes an empty list.
     */
    fun getPropertyList(): List<Property> = shopDao.getPropertyList() ?: emptyList()
    fun getProperty(propertyId: String) = shopDao.getProperty(propertyId)
    fun deletePropertyList() = shopDao.deletePropertyList()
    // endregion

    // region -> ProductProperty
    fun insertProductProperty(property: ProductProperty) = shopDao.insertProductProperty(property)
    fun updateProductProperty(property: ProductProperty) = shopDao.updateProductProperty(property)
    /**
     * Like the other list reads in this region, null from the DAO is returned as an empty list.
     */
    fun getProductPropertyList() = shopDao.getProductPropertyList() ?: emptyList()
    /**
     * Reads the product properties that match both the property id and the property type id.
     */
    fun getProductPropertyList(propertyId: String, propertyTypeId: String) = shopDao.getProductProperty(propertyId, propertyTypeId) ?: emptyList()
    fun deleteProductPropertyList() = shopDao.deleteProductPropertyList()
    // endregion

    // region -> ProductPropertyType
    fun insertPropertyType(propertyType: PropertyType) = shopDao.insertProductPropertyType(propertyType)

    fun updateProductPropertyType(propertyType: PropertyType) = shopDao.updateProductPropertyType(propertyType)

    /**
     * Writes the whole list of property types in one DAO call.
     */
    fun insertAll(propertyType: List<PropertyType>) = shopDao.insertAll(propertyType)

    fun getProductPropertyTypeList() = shopDao.getProductPropertyTypeList() ?: emptyList()

    /**
     * Returns the property types linked to one property, or an empty list when the DAO gives null.
     */
    fun getProductPropertyTypeListWithProperty(propertyId: String) = shopDao.getProductPropertyTypeListWithProperty(propertyId) ?: emptyList()

    fun getProductPropertyType(typeId: String) = shopDao.getProductPropertyType(typeId)

    fun deleteProductPropertyTypeList() = shopDao.deleteProductPropertyTypeList()
    // endregion
}
