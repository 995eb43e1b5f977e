package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.ProductItem
import com.braderel.pro.data.network.response.tenant.GetStoryListResponse
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.data.storage.mappers.tenant.StoryListMapper
import com.braderel.pro.ui.view.DrawerMenuItem
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import timber.log.Timber

class MainProviderPresenter(
    val context: Context,
    val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    val preferencesHelper: PreferencesHelper,
    private val storyListMapper: StoryListMapper,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val specializationItemToSpecializationMapper:
            SpecializationItemToSpecializationMapper,
    private val UI: CoroutineDispatcher
) : MvpPresenter<MainProviderView>() {

    /**
     * Must be assigned before any request or prepareNavItems runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    var tariff: Tariff? = null

    var providerId: String? = null

    private suspend fun getStoryListRequest() {
        val resultRequest: RequestResult<GetStoryListResponse> =
            tenantRepository.getStoryListRequest(profile)
        when (resultRequest) {
            is RequestResult.Success -> {
                if (resultRequest.data.result != null) {
                    if (resultRequest.data.result?.list != null) {
                        storyListMapper.let { smp ->
                            // Only stories that have both content and a preview are shown
                            val result = smp.responseToCachedList(
                                resultRequest.data.result?.list!!
                            ).filter {
                                it.url.isNotEmpty()
                                        && it.previewUrl.isNotEmpty()
                            }
                            // An empty result is stored as a fresh empty list rather than the
                            // filtered list itself.
                            if (result.isEmpty()) {
                                setStoryList(arrayListOf())
                            } else {
                                setStoryList(result.toMutableList())
                            }
                            // The view gets the filtered list even when it is empty. If the
                            // response has no result or list, the view is not notified at all.
                            withContext(UI) {
                                viewState.storyListUpdate(result)
                            }
                        }
                    }
                }
            }

            is RequestResult.Error -> {
                resultRequest.throwable.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(resultRequest.throwable)
            }

            is RequestResult.Warning -> {
                FirebaseCrashlytics.getInstance().log(resultRequest.info)
            }
        }
    }

    /**
     * List order is drawer order. Payment, help and options are always present. Example: signed
     * out with no display prefs gives ids 1, 7, 5. Signed in with all prefs and a providerId gives
     * 4, 14, 1, 3, 15, 2, 8, 11, 13, 7, 5.
     */
    fun prepareNavItems(): List<DrawerMenuItem> {

        val navItems: MutableList<DrawerMenuItem> = mutableListOf()

        if (preferencesHelper.isPrefEnabled("DISPLAY_TRIPS")) {
            navItems.add(
                DrawerMenuItem(
                    4,
                    R.string.menu_trips
                )
            )
        }

        if (preferencesHelper.isPrefEnabled("DISPLAY_CARGO_TRIPS")) {
            navItems.add(
                DrawerMenuItem(
                    14,
                    R.string.menu_trips_cargo
                )
            )
        }

        val cardNo = BusinessUtils.getPaymentLabel(context, profile.paymentType, false)

        navItems.add(
            DrawerMenuItem(
                1,
                R.string.menu_payment_title,
                cardNo
            )
        )

        if (profile.authorized) {
            navItems.add(
                DrawerMenuItem(
                    3,
                    R.string.menu_my_orders_title
                )
            )

            // Favorites needs both a signed-in profile and a providerId.
            if (providerId != null) {
                navItems.add(
                    DrawerMenuItem(
                        15,
                        R.string.menu_favorites
                    )
                )
            }

            navItems.add(
                DrawerMenuItem(
                    2,
                    R.string.menu_my_addresses_title
                )
            )
        }

        if (profile.authorized) {
            navItems.add(
                DrawerMenuItem(
                    8,
                    R.string.menu_coupons
                )
            )
        }

        if (profile.authorized) {

            navItems.add(
                DrawerMenuItem(
                    11,
                    R.string.menu_invite
                )
            )
        }

        if (preferencesHelper.isPrefEnabled("DISPLAY_NEWS")) {

            navItems.add(
                DrawerMenuItem(
                    13,
                    R.string.news_and_promotions
                )
            )
        }

        navItems.add(
            DrawerMenuItem(
                7,
                R.string.menu_help
            )
        )

        navItems.add(DrawerMenuItem(5, R.string.menu_options_title))

        return navItems
    }

    private suspend fun requestSpecializationList() {
        // Each call loads one page, numbered by specializationPage, and recurses for the next.
        when (val res = shopRepository.getSpecializationListRequest(profile, specializationPage.toString())) {
            is RequestResult.Error -> {
                Timber.w("NetworkError ${res.throwable.message}")
            }

            is RequestResult.Warning -> {
                Timber.w("Specialization is ${res.info}")
            }

            is RequestResult.Success -> {
                res.data.result?.let { data ->
                    specializationItemToSpecializationMapper.let { mapper ->
                        val list: List<Specialization> = mapper.responseToCachedList(data.items)
                        // Pages are appended, so repeated runs add to specializationList without
                        // clearing it.
                        specializationList = (specializationList + list).toMutableList()
                        // Keep loading pages until the last page reported by the server
                        if ((data.meta?.lastPage?.toInt() ?: 1) > specializationPage) {
                            specializationPage++
                            requestSpecializationList()
                        }
                    }
                }
            }
        }

        // This also runs at every recursion level after the deeper calls return. Three pages
        // therefore give three updates, all sent after the last page has loaded. An error or
        // warning on any page stops paging but still notifies.
        withContext(UI) {
            viewState.requestSpecializationListUpdate()
        }

    }

    /**
     * The providerId parameter shadows the property of the same name. Only page 1 is requested.
     */
    private suspend fun searchItems(
        providerId: String?,
        searchType: String?,
        badgeId: String?
    ) {
        shopRepository.let { shopRepository ->
            shopRepository.searchItemsRequest(
                profile = profile,
                providerId = providerId,
                page = 1,
                sectionId = null,
                flag = searchType,
                badgeId = badgeId
            ).let {
                when (it) {
                    is RequestResult.Error -> {
                        it.throwable.printStackTrace()
                    }

                    is RequestResult.Warning -> {
                        Timber.w("ProvidersResponse is ${it.info}")
                    }

                    is RequestResult.Success -> {
                        it.data.let { response ->

                            val itemResponseList =
                                response.result?.items?.takeIf { items ->
                                    items.all { item -> item is ProductItem }
                                }
                            val list = productItemToProductMapper.responseToCachedList(
                                itemResponseList!!
                            )

                            for (product in list) {
                                product.providerId = providerId
                                // Any searchType other than "badge", including null, is stored as
                                // "sale_items".
                                product.productViewType = if (searchType == "badge") {
                                    "badge"
                                } else {
                                    "sale_items"
                                }

                                val photoList = mutableListOf<ProductPhoto>()
                                // Old images are removed first, so a repeated search replaces the
                                // product's photos instead of adding to them.
                                shopRepository.deleteProductImages(product)
                                var counter = 0
                                for (url in product.images) {
                                    val productPhoto = ProductPhoto(
                                        product.productId,
                                        product.sectionId!!,
                                        url
                                    )
                                    // sort follows the order of product.images: 0, 1, 2 and so on.
                                    productPhoto.sort = counter
                                    photoList.add(productPhoto)
                                    shopRepository.upsertProductImage(product, productPhoto)
                                    counter++
                                }
                                // With no images, photo keeps whatever value the mapper gave it.
                                if (photoList.isNotEmpty()) {
                                    product.photo = photoList[0].url
                                }

                                val tariffId = tariff?.tariffId
                                // This checks for an already stored row, so it must run before
                                // upsertProduct. The cart count is only loaded when the product
                                // was stored before and a tariff is set; otherwise count keeps its
                                // mapped value.
                                val productCount =
                                    shopRepository.getProduct(product.productId)
                                if (productCount != null && tariffId != null) {
                                    product.count = shopRepository.getCartItemCount(
                                        product.productId, tariffId
                                    )
                                }

                                shopRepository.upsertProduct(product)

                                for (productType: ProductType in product.typesList) {
                                    shopRepository.upsertProductType(productType)
                                }

                                for (productProperty: ProductProperty in product.propertyList) {
                                    shopRepository.insertProductProperty(productProperty)
                                }

                                for (productRemainders: ProductRemainders in product.remaindersList) {
                                    shopRepository.upsertProductRemainders(productRemainders)
                                }
                            }

                            // The view gets the whole mapped list after every product and its
                            // types, properties and remainders are written.
                            withContext(UI) {
                                viewState.searchItemsUpdate(searchType, list, badgeId)
                            }
                        }
                    }
                }
            }

        }
    }
}
