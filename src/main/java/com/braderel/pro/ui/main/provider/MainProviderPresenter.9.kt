package com.braderel.pro.ui.main.provider

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.PropertiesItem
import com.braderel.pro.data.network.response.shop.SectionsItem
import com.braderel.pro.data.network.response.shop.SectionsResultItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.ui.base.recyclerview.RecyclerViewInnerItemList
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import timber.log.Timber
import java.util.Date

/**
 * Presenter for a provider's catalog. It loads common sections, promo sections and the provider's
 * items, stores them through the repository, and filters products by selected properties.
 */
class MainProviderPresenter(
    val context: Context,
    private val shopRepository: ShopRepository,
    private val sectionResponseToSectionMapper: SectionResponseToSectionMapper,
    private val sectionPropertiesToPropertyMapper: SectionPropertiesToPropertyMapper,
    private val sectionWithProductResponseToSectionMapper: SectionWithProductResponseToSectionMapper
) : MvpPresenter<MainProviderView>() {

    lateinit var profile: Profile
    private var selectedCategoryId: String? = null

    private val UI: CoroutineDispatcher = Dispatchers.Main

    var sectionList: MutableList<Section> = mutableListOf()
    var productList: MutableList<IHasId> = mutableListOf()
    /**
     * Full unfiltered product list, category titles included. It is restored when the filter
     * selection becomes empty.
     */
    var productListReserved: MutableList<IHasId> = mutableListOf()

    private suspend fun requestProviderSections() {
        // A missing provider id is an error here, while the promo request just returns.
        val providerId = providerId ?: throw IllegalArgumentException("Unknown provider id")

        when (val response = shopRepository.getProviderSectionsRequest(profile, providerId, null)) {
            is RequestResult.Success -> {
                // If result or items is null, or any item is not a SectionsResultItem, takeIf
                // yields null and the !! below throws.
                sectionList.clear()
                // Items are only accepted when every element is a section item
                sectionList.addAll(
                    sectionResponseToSectionMapper.responseToCachedList(
                        response.data.result?.items?.takeIf { items ->
                            items.all { it is SectionsResultItem }
                        }!!
                    )
                )

                sectionList.forEach { section ->
                    section.providerId = providerId
                    section.type = Section.SECTION_TYPE_COMMON
                    shopRepository.upsertSection(section)
                }
                // sectionList now points to a new list instance. References to the previous list
                // are not affected.
                sectionList = sectionList.toMutableList()
                withContext(UI) {
                    viewState.showSectionList(sectionList)
                }
            }
            is RequestResult.Error -> response.throwable.printStackTrace()
            is RequestResult.Warning -> Timber.w("ProviderSectionResponse is ${response.info}")
        }
    }

    private suspend fun requestPromoSectionList() {
        val providerId = providerId ?: return

        // Unlike common sections, promo sections are only mapped and shown here. They are never
        // upserted.
        when (val response =
            shopRepository.getProviderSectionsRequest(profile, providerId, "promo_sections")) {
            is RequestResult.Success -> sectionResponseToSectionMapper
                .responseToCachedList(
                    response.data.result?.items?.takeIf { items ->
                        items.all { it is SectionsResultItem }
                    }!!
                ).also { promoSections ->
                    promoSections.forEach { section ->
                        section.providerId = providerId
                        section.type = Section.SECTION_TYPE_PROMO
                    }
                    promoSectionList = promoSections.toMutableList<IHasId>()
                    withContext(UI) {
                        viewState.showPromoSectionList(promoSections)
                    }
                }
            is RequestResult.Error -> response.throwable.printStackTrace()
            is RequestResult.Warning -> Timber.w("Provider promo section response is ${response.info}")
        }
    }

    private suspend fun requestProviderItems() {
        productList.clear()
        sectionList.clear()
        sectionResponseList.clear()

        // The lists were already cleared, so without a provider address the view shows the
        // placeholder and no request is made.
        if (order.providerAddressId == null) viewState.showContentPlug()
        else {
            val providerId = providerId ?: throw IllegalArgumentException("Provider id is null")
            val tariffId = tariffId ?: throw IllegalArgumentException("Tariff id is null")

            // Sections and properties must all be of the expected item types, otherwise takeIf
            // gives null and !! throws.
            when (val response = shopRepository.getProviderItems(profile, providerId, null)) {
                is RequestResult.Success -> response.data.result.also { providerItems ->
                    val providerSectionList = sectionWithProductResponseToSectionMapper
                        .responseToCachedList(
                            providerItems.sections.takeIf { sections ->
                                sections.all { it is SectionsItem }
                            }!!
                        )

                    val propertyTypesList = sectionPropertiesToPropertyMapper
                        .responseToCachedList(
                            providerItems.sectionProperties.takeIf { properties ->
                                properties.all { it is PropertiesItem }
                            }!!
                        )

                    // Only the first section starts checked. Category titles are inserted only
                    // when there are two or more sections.
                    providerSectionList.forEachIndexed { index, section ->
                        if (index == 0) section.checked = true

                        if (providerSectionList.size > 1)
                            productList.add(CategoryTitle(section.sectionId, section.name))

                        section.providerId = providerId
                        section.type = Section.SECTION_TYPE_MINI

                        var productCount = 0
                        section.productList.forEach { product ->
                            product.providerId = providerId
                            product.sectionId = section.sectionId

                            val productPhotoList = mutableListOf<ProductPhoto>()

                            // Stored images are removed before the current ones are written, so
                            // photos dropped by the provider do not linger.
                            shopRepository.deleteProductImages(product)

                            // The sort index is the position in the response, so the stored photo
                            // order matches it.
                            product.images.forEachIndexed { i, photo ->
                                ProductPhoto(
                                    product.productId,
                                    product.sectionId!!,
                                    photo
                                ).also { productPhotoList.add(it).apply { it.sort = i } }
                                    .also { productPhoto ->
                                        shopRepository.upsertProductImage(
                                            product,
                                            productPhoto
                                        )
                                    }
                            }

                            // The first photo becomes the product's main photo. With no photos,
                            // product.photo keeps its response value.
                            if (productPhotoList.isNotEmpty())
                                product.photo = productPhotoList[0].url

                            // The cart count is carried over only for products already stored. New
                            // products keep the count from the response.
                            if (shopRepository.getProduct(product.productId) != null) {
                                product.count = shopRepository.getCartItemCount(
                                    product.productId,
                                    tariffId
                                )
                            }
                            // productCount counts every product upserted for this section and
                            // becomes section.productCount.
                            shopRepository.upsertProduct(product).also { productCount++ }

                            product.typesList.forEach { productType ->
                                shopRepository.upsertProductType(productType)
                            }

                            product.propertyList.forEach { productProperty ->
                                shopRepository.insertProductProperty(productProperty)
                            }

                            product.remaindersList.forEach { remainders ->
                                shopRepository.upsertProductRemainders(remainders)
                            }

                            productList.add(product)
                        }
                        section.productCount = productCount
                        shopRepository.upsertSection(section)
                        sectionList.add(section)
                        sectionResponseList.add(section)
                    }

                    propertyTypesList.forEach { type ->
                        shopRepository.insertPropertyType(type)
                        type.propertyList.forEach { shopRepository.insertProperty(it) }
                    }

                    // Snapshot taken after all sections are processed, so
                    // prepareFilteredProductList can restore the whole list.
                    productListReserved.clear()
                    productListReserved.addAll(productList)

                    catalogData = listOf(
                        RecyclerViewInnerItemList(
                            productList,
                            Date().time,
                            4
                        )
                    )

                    withContext(UI) {
                        viewState.showPropertyTypeList(propertyTypesList)
                        viewState.showProductList(sectionList, productList, false)
                    }
                }
                is RequestResult.Error -> response.throwable.printStackTrace()
                is RequestResult.Warning -> Timber.w("ProviderItemsResponse is ${response.info}")
            }
        }
    }

    /**
     * The result holds products matching any selected property. Each product appears once. A
     * section title is added once, before the first matching product from that section.
     */
    fun prepareFilteredProductList(selectedTypeList: List<Property>) {
        val checkedSectionList = mutableListOf<String>()
        var checkedProductList = mutableListOf<String>()

        productList.clear()

        if (selectedTypeList.isNotEmpty()) {
            // An active property filter clears the selected category.
            selectedCategoryId = null
            selectedTypeList.forEach {
                val propertyList = shopRepository.getProductPropertyList(it.propertyId, it.typeId)
                propertyList.forEach { productProperty ->
                    if (!checkedProductList.contains(productProperty.productId)) {
                        val product =
                            shopRepository.getProduct(productProperty.productId)
                        // Products not found in storage are skipped and not recorded, so a later
                        // property row can add them.
                        if (product != null) {
                            checkedProductList.add(productProperty.productId)
                            if (product.sectionId != null) {
                                if (!checkedSectionList.contains(product.sectionId!!)) {
                                    checkedSectionList.add(product.sectionId!!)
                                    // The section is marked as seen even when it is not found in
                                    // storage, in which case it gets no title.
                                    shopRepository.getSection(product.sectionId!!)?.also { section ->
                                        productList.add(CategoryTitle(section.sectionId, section.name))
                                    }
                                }
                            }
                            productList.add(product)
                        }
                    }
                }
            }
            // A filter that matches nothing shows a single placeholder row instead of an empty
            // list.
            if (productList.isEmpty()) {
                productList.add(
                    ViewHolderFactory.ContentPlug(
                        text = context.getString(R.string.filter_product_result_is_empty),
                        drawableImage = R.drawable.magnifier
                    )
                )
            }
        } else {
            // No selected properties means no filter, so the full list from the last load is
            // restored.
            productList.addAll(productListReserved)
        }
        // The last argument tells the view whether a filter is active.
        viewState.showProductList(
            sectionList,
            productList,
            selectedTypeList.isNotEmpty()
        )
    }
}
