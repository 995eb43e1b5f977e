/*
 * Loads a shop catalog for one provider and section, or a product search by badge or sale view
 * type, and stores what it loads in ShopRepository. It also keeps the cart in step with product
 * remainders at the order's provider address. init must run first: it fills the lateinit order,
 * profile, tariff and address fields, sets the toolbar, sends the analytics event, and then picks
 * one loading path. getProvidersList fetches and caches the provider, then hands off to
 * getProvidersItems. getProvidersItems and searchItems fill productList and sectionList, which the
 * view and prepareFilteredProductList read. The cart methods compare cart quantities with
 * remainder counts stored for order.providerAddressId, and that id can be changed by
 * checkProviderAddress.
 */
package com.braderel.pro.ui.shop.catalog

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.network.response.shop.ProviderItemsResponse
import com.braderel.pro.data.network.response.shop.SearchProductListResponse
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

/**
 * IO and UI default to Dispatchers.IO and Dispatchers.Main. The coroutine loaders do their
 * repository work on IO and switch to UI through withContext for every viewState call.
 */
class CatalogPresenter(
    internal val context: Context,
    internal val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    internal val profileRepository: ProfileRepository,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper,
    internal val sectionWithProductResponseToSectionMapper: SectionWithProductResponseToSectionMapper,
    internal val sectionPropertiesToPropertyMapper: SectionPropertiesToPropertyMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    internal val UI: CoroutineDispatcher = Dispatchers.Main,
) : MvpPresenter<CatalogView>() {
    /**
     * One-based page number for searchItems. It is incremented until it reaches the server's last
     * page and is never reset in this class.
     */
    private var page = 1
    private var badgeId: String? = null
    private var sectionId: String? = null
    /**
     * The value "0" is compared throughout the class to choose between the provider-specific
     * loading path and the general one.
     */
    private var providerId = "0"
    /**
     * Used as toolbar text when a badge is set, or when the cached provider has no name.
     */
    private var badgeName: String = " "
    var selectedCategoryId: String? = null
    /**
     * order, profile, tariff and address are lateinit and are set only in init. Reading them
     * before init throws UninitializedPropertyAccessException.
     */
    lateinit var order: Order
    lateinit var profile: Profile
    lateinit var tariff: Tariff
    lateinit var address: Address
    /**
     * Set from the network in getProvidersList, or from the cache in init and searchItems.
     * prepareFilteredProductList needs it when no filter is selected.
     */
    var shopProvider: Provider? = null
    var propertyList: List<PropertyType> = emptyList()
    var cartList: MutableList<CartItem> = mutableListOf()
    /**
     * Holds CategoryTitle headers mixed with Product rows, which is why the element type is
     * IHasId.
     */
    var productList: MutableList<IHasId> = mutableListOf()
    var sectionList: MutableList<Section> = mutableListOf()

    /**
     * Init layout view data.
     *
     * @param providerId
     * @param sectionId id of current catalog section
     * @param badgeId id of product badge
     * @param badgeName name of product badge
     * @param viewType catalog view type
     */
    fun init(
        providerId: String,
        sectionId: String?,
        badgeId: String?,
        badgeName: String,
        viewType: String
    ) {
        this.badgeId = badgeId
        this.badgeName = badgeName
        this.sectionId = sectionId
        this.providerId = providerId
        // Throws if there is no temporary order, if its tariff is not cached, or if the order has
        // no address, because getAddresses(...)[0] fails on an empty list.
        order = orderRepository.getTempOrder()!!
        profile = profileRepository.getProfile()
        tariff = tenantRepository.getTariff(order.tariffId)!!
        address = orderRepository.getAddresses(order.id)[0]
        // Runs before any loading, so the title comes only from cached sections and providers. The
        // loaders may replace it later. checkFirebasePushEvent must come after profile is set
        // above.
        checkToolbarText()
        checkFirebasePushEvent()

        // Check order provider address for a specific provider
        if (providerId != "0") {
            checkProviderAddress(providerId)
        }

        // Examples: init("12", null, null, " ", "catalog") calls getProvidersList("12", null).
        // init("0", null, null, " ", "catalog") reads the cached provider and calls
        // getProvidersItems. Any call with a badgeId, or with viewType "sale_items", calls
        // searchItems.
        if (badgeId == null && viewType != "sale_items") {
            if (providerId != "0") {
                getProvidersList(providerId, sectionId)
            } else {
                shopProvider = getProvider(providerId)
                getProvidersItems(providerId, sectionId)
            }
        } else {
            searchItems(providerId, viewType, badgeId)
        }
    }

    /**
     * Push Firebase view_item_list event. Determines id and name of current provider.
     */
    private fun checkFirebasePushEvent() {
        val eventMap = mutableMapOf<String, String>()
        eventMap["city_id"] = profile.cityId
        eventMap["client_id"] = profile.clientId
        if (providerId != "0") {
            eventMap["provider_id"] = providerId
        } else {
            // Sends an empty name when the provider is not cached.
            eventMap["provider_name"] = getProvider(providerId)?.name ?: ""
        }
        viewState.pushFirebaseEvent("view_item_list", eventMap)
    }

    /**
     * Check title for toolbar.
     */
    fun checkToolbarText() {
        // Branch order matters: a badge title wins over section titles. For example, sectionId
        // "sale_items" shows the promotions string and never reaches the section lookup.
        val toolbarText = when {
            badgeId != null -> badgeName
            sectionId != null && sectionId == "sale_items" -> context.getString(R.string.promotions)
            sectionId != null -> {
                (getSection(sectionId!!) ?: return).name
            }
            // Falls back to badgeName when the cached provider is missing or has an empty name.
            getProvider(providerId)?.name.isNullOrEmpty() -> badgeName
            else -> getProvider(providerId)?.name
        } ?: " "
        viewState.setToolbarText(toolbarText)
    }

    /**
     * If order provider address doesn't belong to the provider, use the provider address whose
     * polygon contains the order location or the nearest provider address.
     * @param providerId
     */
    private fun checkProviderAddress(providerId: String) {
        // Keeps the current order address when it is cached and already belongs to this provider.
        // An id whose cached address is missing goes on to reassignment.
        if (order.providerAddressId != null &&
            shopRepository.getProviderAddress(order.providerAddressId!!)?.providerId == providerId
        ) {
            return
        }
        // Reads the order's first address again from the repository instead of using the cached
        // address field.
        val currentAddress = orderRepository.getAddresses(order.id)[0]
        val addresses = shopRepository.getProviderAddressList(providerId)
        // A polygon that contains the order location wins. Otherwise the nearest provider address
        // is used. If neither is found, the order's provider address stays unchanged.
        if (shopRepository.isProviderAddressesHasAnyPolygon(addresses)) {
            val addressId = shopRepository.getProviderAddressIdPolygonForSelectedLocation(
                addresses,
                currentAddress,
                order.deliveryType
            )
            if (addressId !== null) {
                updateOrderProviderAddressId(addressId)
            } else {
                val nearestAddress = getNearestAddress(providerId, currentAddress)
                nearestAddress?.let {
                    updateOrderProviderAddressId(it.addressId)
                }
            }
        } else {
            val nearestAddress = getNearestAddress(providerId, currentAddress)
            nearestAddress?.let {
                updateOrderProviderAddressId(it.addressId)
            }
        }
    }

    /**
     * Get provider list item data.
     *
     * @param providerId id of provider
     * @param sectionId id of current catalog section
     */
    private fun getProvidersList(providerId: String, sectionId: String?) {
        // Loading stays on screen until getProvidersItems sets its own state. If the list comes
        // back empty, the screen stays on Loading.
        viewState.showScreenState(ScreenState.Loading)
        shopRepository.getProviderList(
            profileRepository.getProfile(),
            page.toString(),
            providerId,
            null,
            tariff.tariffId,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                }

                @Suppress("UNCHECKED_CAST")
                override fun onSuccess(list: List<Any>, meta: BaseMeta?) {
                    // If any element is not a ProviderItem, the !! throws inside the callback
                    // instead of reaching onError.
                    val providerItems =
                        (if (list.all { i -> i is ProviderItem }) list as List<ProviderItem> else null)!!
                    val cachedProviders =
                        providerItemToProviderMapper.responseToCachedList(providerItems)
                    if (cachedProviders.isNotEmpty()) {
                        // Only the first returned provider is used.
                        val provider = cachedProviders[0]
                        if (sectionId == null) {
                            viewState.setToolbarText(provider.name)
                        }
                        // Addresses and polygons are stored before checkProviderAddress runs
                        // below, so that check can see them.
                        provider.address.forEach { providerAddress ->
                            shopRepository.upsertProviderAddress(
                                providerAddress
                            )
                            providerAddress.polygons.forEach { providerAddressPolygon ->
                                shopRepository.upsertProviderAddressPolygon(
                                    providerAddressPolygon
                                )
                            }
                        }
                        shopRepository.upsertProvider(provider)
                        shopProvider = provider
                        // Runs again because the check in init may have run before this provider's
                        // addresses were cached.
                        checkProviderAddress(providerId)
                        getProvidersItems(providerId, sectionId)
                        viewState.showProviderId(providerId)
                    } else {
                        Timber.e("Provider list is empty!")
                    }
                }

                // Network failures are shown as ScreenState.Error with a message mapped by
                // ErrorUtils.
                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    viewState.showScreenState(
                        ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable)))
                    )
                }

                override fun onPostExecute() {
                }
            })
    }

    /**
     * Get provider item data.
     *
     * @param providerId id of provider
     * @param sectionId id of current catalog section
     */
    fun getProvidersItems(providerId: String, sectionId: String?) {
        viewState.showScreenState(ScreenState.Loading)
        // Clears the in-memory lists and the cached property tables, so each call rebuilds the
        // catalog from scratch instead of appending to it.
        sectionList.clear()
        productList.clear()
        shopRepository.deleteProductPropertyList()
        shopRepository.deleteProductPropertyTypeList()
        // The whole body runs on IO. Only the viewState calls are switched to UI.
        presenterScope.launch {
            withContext(IO) {
                when (val result = shopRepository.getProviderItems(
                    profileRepository.getProfile(),
                    providerId,
                    sectionId
                )) {
                    is RequestResult.Success -> {
                        val response = result.data as ProviderItemsResponse
                        // Throws if the response has no result body.
                        val result = response.result!!
                        val cachedSections = sectionWithProductResponseToSectionMapper
                            .responseToCachedList(result.sections)
                        propertyList = sectionPropertiesToPropertyMapper
                            .responseToCachedList(result.sectionProperties)
                        // The first section is pre-checked. The toolbar takes its name only when a
                        // sectionId was requested and exactly one section came back.
                        cachedSections.forEachIndexed { index, section ->
                            if (index == 0) {
                                section.isChecked = true
                                if (sectionId != null && cachedSections.size == 1) {
                                    withContext(UI) { viewState.setToolbarText(section.name) }
                                }
                            }
                            // Headers are added only for several sections. Example: section A with
                            // 3 products and section B with 2 give [title A, p1, p2, p3, title B,
                            // p4, p5], with productCount 3 and 2.
                            if (cachedSections.size > 1) {
                                productList.add(CategoryTitle(section.sectionId, section.name))
                            }
                            section.providerId = providerId
                            // map is used only for its size. All caching happens as side effects
                            // inside the lambda.
                            section.productCount = section.productList.map { product ->
                                product.providerId = providerId
                                product.sectionId = section.sectionId

                                val productPhotoList = mutableListOf<ProductPhoto>()

                                val imageList = product.images
                                // Old images are deleted before the new ones are inserted, so
                                // images the server dropped do not linger. Each photo's sort value
                                // is its index in the list.
                                shopRepository.deleteProductImages(product)
                                imageList.forEachIndexed { idx, imageUrl ->
                                    val productPhoto = ProductPhoto(
                                        product.productId,
                                        product.sectionId!!,
                                        imageUrl
                                    ).apply {
                                        sort = idx
                                    }
                                    productPhotoList.add(productPhoto)
                                    shopRepository.upsertProductImage(product, productPhoto)
                                }
                                if (productPhotoList.isNotEmpty()) {
                                    // The first image becomes the product's thumbnail.
                                    product.photo = productPhotoList[0].url
                                }

                                // Get product count in cart if it`s already exists in BD
                                if (shopRepository.getProduct(product.productId) != null) {
                                    product.count = shopRepository.getCartItemCount(
                                        product.productId,
                                        tariff.tariffId
                                    )
                                }
                                shopRepository.upsertProduct(product)
                                product.typesList.forEach {
                                    shopRepository.upsertProductType(it)
                                }
                                product.propertyList.forEach {
                                    shopRepository.insertProductProperty(it)
                                }
                                product.remaindersList.forEach {
                                    shopRepository.upsertProductRemainders(it)
                                }
                                productList.add(product)
                            }.size
                            shopRepository.upsertSection(section)
                            sectionList.add(section)
                        }
                        // Filter property types and their properties are saved after all sections
                        // are processed.
                        propertyList.forEach { propertyType ->
                            shopRepository.insertPropertyType(propertyType)
                            propertyType.propertyList.forEach {
                                shopRepository.insertProperty(it)
                            }
                        }
                        withContext(UI) {
                            // An empty result shows the error title and the empty-list message.
                            // The filter button appears only when properties exist.
                            if (productList.isNotEmpty()) {
                                viewState.showFilterButton(propertyList.isNotEmpty())
                                viewState.showSectionList(sectionList, productList)
                                viewState.showScreenState(ScreenState.Success())
                            } else {
                                viewState.setToolbarText(context.getString(R.string.error))
                                viewState.showScreenState(ScreenState.Error(context.getString(R.string.empty_list)))
                            }
                        }
                    }
                    is RequestResult.Warning -> {
                        val warningMessage = context.getString(
                            ErrorUtils.getErrorDescription(result.info)
                        )
                        withContext(UI) { viewState.showScreenState(ScreenState.Warning(warningMessage)) }
                    }
                    is RequestResult.Error -> {
                        result.throwable.printStackTrace()
                        val errorMessage = context.getString(
                            ErrorUtils.getErrorDescription(result.throwable)
                        )
                        // Network errors are shown as ScreenState.Warning here, the same as
                        // warning results.
                        withContext(UI) { viewState.showScreenState(ScreenState.Warning(errorMessage)) }
                    }
                }
            }
        }
    }

    /**
     * Search items data by search type.
     *
     * @param providerId id of provider
     * @param searchType catalog view type
     * @param badgeId id of product badge
     */
    private fun searchItems(
        providerId: String,
        searchType: String,
        badgeId: String?
    ) {
        // Runs entirely on IO. shopProvider comes from the cache, not from the network.
        presenterScope.launch(IO) {
            shopProvider = shopRepository.getProvider(providerId)
            when (val result = shopRepository.searchItemsRequest(
                profile,
                providerId,
                page,
                null,
                searchType,
                badgeId
            )) {
                is RequestResult.Success -> {
                    val response = result.data as SearchProductListResponse
                    val result = response.result
                    // With no paging meta, the last page defaults to the current page, so paging
                    // stops after one request.
                    val lastPageNumber = result?.meta?.lastPage?.toInt() ?: page
                    val cachedProducts = productItemToProductMapper.responseToCachedList(
                        result?.items!!
                    )
                    cachedProducts.map { product ->
                        product.providerId = providerId

                        val productPhotoList = mutableListOf<ProductPhoto>()
                        val imageList = product.images
                        shopRepository.deleteProductImages(product)
                        imageList.forEachIndexed { idx, imageUrl ->
                            val productPhoto =
                                ProductPhoto(product.productId, product.sectionId!!, imageUrl)
                                    .apply { sort = idx }
                            productPhotoList.add(productPhoto)
                            shopRepository.upsertProductImage(product, productPhoto)
                        }

                        if (productPhotoList.isNotEmpty()) {
                            product.photo = productPhotoList[0].url
                        }

                        // Get product count in cart if it`s already exists in BD
                        if (shopRepository.getProduct(product.productId) != null) {
                            product.count = shopRepository.getCartItemCount(
                                product.productId,
                                tariff.tariffId
                            )
                        }
                        shopRepository.upsertProduct(product)
                        product.typesList.forEach {
                            shopRepository.upsertProductType(it)
                        }
                        product.propertyList.forEach {
                            shopRepository.insertProductProperty(it)
                        }
                        product.remaindersList.forEach {
                            shopRepository.upsertProductRemainders(it)
                        }
                        productList.add(product)
                    }
                    // Each page's products are appended to productList. The recursive call starts
                    // a new coroutine for page + 1. Example: with lastPage 3, pages 1, 2 and 3 are
                    // fetched, and the view is updated once, after page 3.
                    if (lastPageNumber == page) {
                        withContext(UI) {
                            // This emptiness check looks only at the products of the final page.
                            if (cachedProducts.isNotEmpty()) {
                                // Adds a Section(true) at the front of sectionList before it is
                                // shown.
                                sectionList.add(0, Section(true))
                                viewState.showSectionList(sectionList, productList)
                                viewState.showScreenState(ScreenState.Success())
                            } else {
                                viewState.setToolbarText(context.getString(R.string.error))
                                viewState.showScreenState(ScreenState.Error(context.getString(R.string.empty_list)))
                            }
                        }
                    } else {
                        page++
                        searchItems(providerId, searchType, badgeId)
                    }
                }
                is RequestResult.Warning -> {
                    val warningMessage = context.getString(
                        ErrorUtils.getErrorDescription(result.info)
                    )
                    withContext(UI) { viewState.showScreenState(ScreenState.Warning(warningMessage)) }
                }
                is RequestResult.Error -> {
                    result.throwable.printStackTrace()
                    val errorMessage = context.getString(
                        ErrorUtils.getErrorDescription(result.throwable)
                    )
                    withContext(UI) { viewState.showScreenState(ScreenState.Error(errorMessage)) }
                }
            }
        }
    }

    /**
     * Prepares product list to show according to the selected choice filter.
     *
     * @param selectedTypeList selected filter list
     */
    fun prepareFilteredProductList(selectedTypeList: List<Property>) {
        // Selected properties are combined with OR: a product appears if it has any of them. It
        // appears once, in the order it was first found.
        val filteredProductList = arrayListOf<IHasId>()
        val sectionIdList = arrayListOf<String>()
        if (selectedTypeList.isNotEmpty()) {
            selectedTypeList.forEach { property ->
                shopRepository.getProductPropertyList(
                    property.propertyId, property.typeId
                ).forEach { productProperty ->
                    if (!sectionIdList.contains(productProperty.productId)) {
                        // Products that are not in the cache are skipped.
                        shopRepository.getProduct(productProperty.productId)?.let { product ->
                            sectionIdList.add(productProperty.productId)
                            filteredProductList.add(product)
                        }
                    }
                }
            }
            // If no product matches, an error with the magnifier icon is shown and the current
            // list is left unchanged.
            if (filteredProductList.isEmpty()) {
                viewState.showScreenState(
                    ScreenState.Error(
                        context.getString(R.string.filter_product_result_is_empty),
                        R.drawable.magnifier
                    )
                )
                return
            }
        } else {
            // With no filter, the full list is restored: the in-memory productList, headers
            // included, when no section is set, otherwise the cached products of that section.
            val sectionId = this.sectionId
            // Throws IllegalArgumentException if no provider has been loaded yet.
            val providerId = shopProvider?.providerId ?: throw IllegalArgumentException("Unknown provider id")
            filteredProductList.addAll(
                if (sectionId == null) productList
                else shopRepository.getProductList(sectionId, providerId).toMutableList()
            )
        }
        viewState.showSectionList(sectionList, filteredProductList)
        viewState.showScreenState(ScreenState.Success())
    }

    fun getProvider(providerId: String): Provider? {
        return shopRepository.getProvider(providerId)
    }

    /**
     * @param address order address
     */
    private fun getNearestAddress(providerId: String, address: Address): ProviderAddress? {
        // An empty order address skips the nearest-address lookup and returns null.
        return if (!address.isAddressEmpty()) {
            shopRepository.getNearestProviderAddress(providerId, address.location)
        } else {
            null
        }
    }

    /**
     * Get first CartItem which has provided product id.
     *
     * @param cartItem
     */
    fun getCart(cartItem: CartItem) =
        shopRepository.getCartItem(cartItem.productId, cartItem.tariffId!!, cartItem.typeId)

    fun getCartItem(productId: String) =
        shopRepository.getCartItem(productId, tariff.tariffId)

    fun getCartList(tariffId: String) = shopRepository.getCartList(tariffId)

    fun getProduct(cartItem: CartItem) = shopRepository.getProduct(cartItem.productId)

    fun getProductCount(productId: String) = shopRepository.getProductCount(productId)

    fun getProductList(providerId: String): List<IHasId> =
        shopRepository.getProductList(providerId)

    fun getProductType(productId: String, typeId: String) =
        shopRepository.getProductType(productId, typeId)

    fun clearCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }

    fun findCutlery(tariffId: String) = shopRepository.getCartItem("cutlery", tariffId)

    /**
     * Find CartItem which has provided product id.
     *
     * @param productId
     * @return CartItem CartItem
     */
    private fun findCartItem(productId: String) =
        shopRepository.getCartItem(productId, order.tariffId)

    /**
     * True when the cart for this tariff is empty or when its first item has this provider. Only
     * the first item is compared.
     */
    fun isSameProvider(providerId: String, tariffId: String) =
        shopRepository.getCartList(tariffId).let {
            it.isEmpty() || it[0].providerId == providerId
        }

    /**
     * Insert data from Catalog to CartItem.
     *
     * @param product catalog product
     */
    fun insertCartItemFromCatalog(product: Product) {
        // The item is built with quantity 0, so the remainder check below compares 0 with the
        // stock count.
        val cartItem = CartItem().apply {
            productName = product.name
            productId = product.productId
            providerId = product.providerId
            sort = 0
            typeId = product.typeId!!
            typeName = product.typeName
            tariffId = tariff.tariffId
            sectionId = product.sectionId!!
            quantity = 0
            // A missing type cost becomes "0.00". The discounted price goes through
            // RoundUtils.formatPrice.
            price = product.typeCost ?: "0.00"
            priceWithDiscount =
                RoundUtils.formatPrice(product.typeCostDiscount?.toDoubleOrNull(), true)
            additiveCost = "0.00"
            additiveIds = ""
        }
        // If stock is exhausted, nothing is stored and the view is not updated.
        if (isRemaindersAvailable(cartItem, true)) {
            cartItem.quantity = 1
            val productType = ProductType(
                cartItem.typeId,
                cartItem.typeName ?: "",
                cartItem.price,
                cartItem.priceWithDiscount,
                product.typeDescription ?: ""
            ).apply {
                productId = product.productId
            }
            // Adds 1 to the stored count because the cart insert happens only after this line.
            product.count = getProductCount(cartItem.productId) + 1
            cartList.add(cartItem)
            // The product type is stored so that updateQuantity can later refresh prices through
            // getProductType.
            shopRepository.upsertProductType(productType)
            shopRepository.insertCartItem(cartItem)
            viewState.showUpdatedProduct(product)
        }
    }

    /**
     * Change current quantity of the cartItem. Adds current product count and quantity to list if
     * product is not exists in list.
     *
     * @param product product from shop
     * @param isPositiveShift true if need to increment quantity
     */
    fun updateQuantity(product: Product, isPositiveShift: Boolean) {
        val quantityShift = if (isPositiveShift) 1 else -1
        // If the product has no cart item, the call does nothing.
        findCartItem(product.productId)?.let { cartItem ->
            if (isRemaindersAvailable(cartItem, isPositiveShift)) {
                // The cutlery item keeps its price. Other items take the current cost of their
                // stored product type.
                if (cartItem.productId != "cutlery") {
                    getProductType(cartItem.productId, cartItem.typeId)?.let {
                        cartItem.price = it.cost
                        cartItem.priceWithDiscount = RoundUtils.formatPrice(
                            it.costWithDiscount?.toDoubleOrNull(), true
                        )
                    }
                }
                // The displayed count is the stored total plus the shift, computed before the cart
                // update is written.
                product.count = getProductCount(cartItem.productId) + quantityShift
                cartItem.quantity = cartItem.quantity + quantityShift
                shopRepository.updateCartItem(cartItem)
                viewState.showUpdatedProduct(product)
            }
        }
    }

    /**
     * Check if remainders of product are still available from last update of product in shopping
     * cart; if there is no such CartItem then check if remainders are on stock.
     *
     * @param product
     * @return true if remainder is available, false - otherwise
     */
    fun isRemaindersAvailable(product: Product): Boolean {
        // Products with no cart item are checked for stock at the selected address. Products
        // already in the cart are checked against their remainder count.
        val cartItem = findCartItem(product.productId)
        return if (cartItem == null) {
            isProductInStock(product)
        } else {
            isRemaindersAvailable(cartItem, true)
        }
    }

    /**
     * If order provider address exists check if product is in stock.
     *
     * @param product product to check.
     * @return true if provider address is not selected or product in current provider address.
     */
    fun isProductInStock(product: Product) =
        orderRepository.getSelectedProviderAddressId(order)?.let { addressId ->
            shopRepository.isProductOnStock(product.productId, addressId)
        } ?: true

    /**
     * Check if remainder of CartItem is still available.
     *
     * @param cartItem
     * @param greaterOrEqual
     * @return true if remainder is available, false - otherwise
     */
    private fun isRemaindersAvailable(cartItem: CartItem, greaterOrEqual: Boolean): Boolean {
        // Only increment checks look at remainders. Decrements, a missing remainder record, and a
        // null provider address all return true; the null address is also logged.
        if (greaterOrEqual) {
            if (order.providerAddressId != null) {
                shopRepository.getProductRemainders(
                    cartItem.productId, order.providerAddressId!!, cartItem.typeId
                )?.run {
                    // Strict comparison: with a count of 3, quantity 2 may grow to 3, but quantity
                    // 3 may not grow.
                    return cartItem.quantity < count
                } ?: return true
            } else {
                Timber.e("Provider address id is null")
            }
        }
        return true
    }

    /**
     * Updates ProviderAddressId field in Order table and in the cached order.
     *
     * @param addressId
     */
    private fun updateOrderProviderAddressId(addressId: String) {
        // Persists the id first, then updates the cached order, so later remainder checks use the
        // new address.
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.providerAddressId = addressId
    }

    fun getSection(sectionId: String) = shopRepository.getSection(sectionId)

    /**
     * Returns the repository's delete result, or 0 when no cart item exists. On delete, the
     * product count is reset to 0 and the view refreshed.
     */
    fun deleteCartItem(product: Product): Int {
        findCartItem(product.productId)?.let {
            val result = shopRepository.deleteCartItem(it.id)
            product.count = 0
            viewState.showUpdatedProduct(product)
            return result
        }
        return 0
    }
}
