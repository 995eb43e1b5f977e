/*
 * Drives the product search screen for one provider. On first attach it loads the temporary order,
 * its tariff and the profile, then shows hint tags read from preferences. Queries longer than one
 * character go to the shop repository page by page. Each returned product is stored locally with
 * its images, types, properties and remainders, gets its cart count restored, and is appended to
 * contentList. Cart actions (add, change quantity, delete) write to the repository, then update
 * the matching Product in contentList and ask the view to redraw it.
 */
package com.braderel.pro.ui.shop.search_items

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.search.SearchTag
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.shop.ProductItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils

import io.reactivex.disposables.Disposable

import moxy.MvpPresenter

import timber.log.Timber

class SearchProductPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val productItemToProductMapper: ProductItemToProductMapper,
    val providerId: String
) : MvpPresenter<SearchProductView>() {

    //Tariff of customer
    lateinit var tariff: Tariff

    //Customer profile
    lateinit var profile: Profile

    /**
     * Temporary order set in onFirstViewAttach. Its tariffId keys findCartItem lookups, and its
     * providerAddressId keys the remainder and stock checks.
     */
    lateinit var order: Order

    //Content meta (pagination)
    var totalPage = 1
    /**
     * Holds the text of the last searchItems call, stored even when it is too short to be sent.
     */
    var lastQuery = ""
    /**
     * Page passed to the search request. Page 1 shows the full loading screen state, and later
     * pages show the inline loader. resetMetaData sets it back to 1.
     */
    var contentPage = 1
    /**
     * Set true when a search request starts and false on success or error.
     */
    var isContentLoadingNow = false
    /**
     * Accumulated search results shown by the view. Cart methods find products here with indexOf,
     * so the Product passed to them has to match an element of this list.
     */
    var contentList = mutableListOf<IHasId>()

    override fun onFirstViewAttach() {
        // The !! calls need a temporary order, and a tariff for its tariffId, to exist before the
        // screen opens; otherwise attachment throws.
        val data = orderRepository.getTempOrder()!!
        tariff = tenantRepository.getTariff(data.tariffId)!!
        profile = profileRepository.getProfile()
        order = data

        requestSearchTags()
    }

    /**
     * Removes the product's cart row and sets its shown count to 0. Returns 0 without touching the
     * view when no cart row exists; otherwise it returns the repository's delete result.
     */
    fun deleteCartItem(product: Product): Int {
        val item = findCartItem(product.productId) ?: return 0
        val result = shopRepository.deleteCartItem(item.id)

        val index = contentList.indexOf(product)
        val contentItem = contentList[index] as Product
        contentItem.count = 0
        viewState.showUpdatedProduct(product)

        return result
    }

    private fun findCartItem(productId: String): CartItem? {
        return shopRepository.getCartItem(productId, order.tariffId)
    }

    /**
     * Builds the hint list: a bold header tag first, then one tag per entry of the string stored
     * under the preferences key, split by CollectionHelper.
     */
    fun requestSearchTags() {
        val tags = mutableListOf<SearchTag>()
        val data = preferencesHelper.getText("SEARCH_PRODUCT_HITNS")
        val textTags = CollectionHelper.convertStringToList(data)

        tags.add(SearchTag("Популярные", "STYLE_BOLD"))
        for (textTag in textTags) {
            tags.add(SearchTag(textTag))
        }

        viewState.showContent(tags)
    }

    /**
     * Call this before searching a new query; otherwise the new results are appended after the old
     * ones.
     */
    fun resetMetaData() {
        contentPage = 1
        contentList.clear()
    }

    fun searchItems(text: String) {
        lastQuery = text
        // The length check counts the untrimmed text, so "a" is ignored but "ab" or "a " is sent,
        // trimmed.
        if (text.length > 1) {
            isContentLoadingNow = true
            shopRepository.searchItems(profile, providerId, contentPage,
                lastQuery.trim(), null, object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {
                        if (contentPage == 1) {
                            viewState.showScreenState(ScreenState.Loading)
                        } else {
                            viewState.showLoading(true)
                        }
                    }

                    override fun onPostExecute() {
                    }

                    // Clears both loading flags and shows a warning with the localized message
                    // that ErrorUtils maps the throwable to.
                    override fun onError(throwable: Throwable) {
                        throwable.printStackTrace()
                        isContentLoadingNow = false
                        viewState.showLoading(false)
                        val errorDescription = context.getString(
                            ErrorUtils.getErrorDescription(throwable)
                        )
                        viewState.showScreenState(ScreenState.Warning(errorDescription))
                    }

                    override fun onSuccess(result: List<*>, meta: BaseMeta?) {
                        // Without meta or lastPage, totalPage falls back to the current page.
                        totalPage = meta?.lastPage?.toInt() ?: contentPage

                        // Обновляем товары в БД и ассоциированный список с картинками
                        // и получаем обновленный список
                        // The list is used only if every element is a ProductItem
                        @Suppress("UNCHECKED_CAST")
                        val productItems =
                            (if (result.all { it is ProductItem }) result else null) as List<ProductItem>?
                        val apiData = productItemToProductMapper.responseToCachedList(productItems!!)
                        // Each product is tagged with this presenter's providerId and saved to the
                        // repository before it is shown.
                        apiData.forEach { product ->
                            product.providerId = providerId
                            val productPhotos = mutableListOf<ProductPhoto>()
                            // Old images are deleted first so the stored set matches the response.
                            // Each image keeps its response position as sort, and the first one
                            // becomes the main photo.
                            shopRepository.deleteProductImages(product)
                            product.images.forEachIndexed { index, s ->
                                val photo = ProductPhoto(product.productId, product.sectionId!!, s)
                                photo.sort = index
                                productPhotos.add(photo)
                                shopRepository.upsertProductImage(product, photo)
                            }
                            if (productPhotos.isNotEmpty()) {
                                product.photo = productPhotos[0].url
                            }

                            //Update quantity
                            val cachedProduct = shopRepository.getProduct(product.productId)
                            // The cart count is restored only for products already in the local
                            // store; new products keep the count the mapper set.
                            if (cachedProduct != null) {
                                product.count = shopRepository.getCartItemCount(product.productId, tariff.tariffId)
                            }
                            //Update and create everything else
                            shopRepository.upsertProduct(product)
                            for (t in product.typesList) {
                                shopRepository.upsertProductType(t)
                            }
                            for (p in product.propertyList) {
                                shopRepository.insertProductProperty(p)
                            }
                            for (r in product.remaindersList) {
                                shopRepository.upsertProductRemainders(r)
                            }
                        }

                        // Показываем найденные товары или сообщение о пустом списке
                        if (apiData.isNotEmpty()) {
                            // Results are appended, so a second page extends the list shown by the
                            // first.
                            contentList.addAll(apiData)
                            viewState.showContent(contentList)
                        } else {
                            // An empty response shows the empty-list error, even when earlier
                            // pages are already displayed.
                            val string = context.getString(R.string.empty_list)
                            viewState.showScreenState(ScreenState.Error(string))
                        }
                        isContentLoadingNow = false
                        viewState.showLoading(false)
                    }
                })
        }
    }

    /**
     * Adds the product to the cart with quantity 1 when remainders allow it, storing its type and
     * raising the shown count. The view is refreshed even when nothing was added. typeId and
     * sectionId must be set, or the !! throws.
     */
    fun insertCartItemFromCatalog(product: Product) {
        val item = CartItem()

        // Product data
        item.productName = product.name
        item.productId = product.productId
        item.providerId = product.providerId
        item.sort = 0
        item.typeId = product.typeId!!
        item.typeName = product.typeName
        item.tariffId = tariff.tariffId
        item.sectionId = product.sectionId!!
        item.quantity = 0
        // A missing cost becomes "0.00". The discount cost is passed to RoundUtils.formatPrice as
        // null when it is missing or unparsable.
        item.price = product.typeCost ?: "0.00"
        item.priceWithDiscount = RoundUtils.formatPrice(product.typeCostDiscount?.toDoubleOrNull(), true)
        item.additiveCost = "0.00"
        item.additiveIds = ""

        // Checked while quantity is still 0, so any stored remainder count above 0 allows the add.
        if (isRemaindersAvailable(item, true)) {
            item.quantity = 1

            // Upsert product types
            val productType = ProductType(
                item.typeId,
                item.typeName ?: "",
                item.price,
                item.priceWithDiscount,
                product.typeDescription ?: ""
            )
            productType.productId = product.productId
            val index = contentList.indexOf(product)
            val typeProduct = contentList[index] as Product
            // The shown count is the repository's product count before the insert, plus one.
            typeProduct.count = getProductCount(item.productId) + 1
            shopRepository.upsertProductType(productType)

            // Insert Cart item
            shopRepository.insertCartItem(item)
        }

        // Update Item in Screen
        viewState.showUpdatedProduct(product)
    }

    /**
     * Method for controlling item availability in warehouse
     *
     * @param cartItem for control
     * @param isPositiveShift
     * @return true - available combination tariff, product, quantity
     *         false - does not match remainders of product
     */
    private fun isRemaindersAvailable(cartItem: CartItem, isPositiveShift: Boolean): Boolean {
        // Only a positive shift is checked; other calls return true. The item fits when its
        // quantity is below the stored remainder count: quantity 2 with 3 left passes, 3 with 3
        // fails. A missing address or a missing remainder record also returns true.
        if (isPositiveShift) {
            if (order.providerAddressId != null) {
                val remainders = shopRepository.getProductRemainders(
                    cartItem.productId, order.providerAddressId!!, cartItem.typeId
                )
                return if (remainders != null) {
                    (cartItem.quantity < remainders.count)
                } else {
                    true
                }
            } else {
                Timber.e("Provider address id is null")
            }
        }
        return true
    }

    /**
     * With no cart row, it falls back to the provider menu check. With a cart row, it checks
     * whether one more unit fits in the remainders.
     */
    fun isRemaindersAvailable(product: Product): Boolean {
        val cartItem = findCartItem(product.productId)
        return if (cartItem == null) {
            isProductInStock(product)
        } else {
            isRemaindersAvailable(cartItem, true)
        }
    }

    /**
     * Method for check availability product in provider menu
     *
     * @param product
     * @return true - available combination tariff, product, quantity
     *         false - does not match menu of product
     */
    fun isProductInStock(product: Product): Boolean {
        // Requires the order's providerAddressId; the !! throws when it is null.
        return shopRepository.isProductOnStock(product.productId, order.providerAddressId!!)
    }

    /**
     * Moves the cart quantity by one and refreshes prices from the stored product type, except for
     * the cutlery row. Nothing happens when no cart row exists, and remainders are not checked
     * here.
     */
    fun updateQuantity(product: Product, isPositiveShift: Boolean) {
        val item = findCartItem(product.productId)
        if (item != null) {
            val count = if (isPositiveShift) 1 else -1

            if (item.productId != "cutlery") {
                val updatedType = getProductType(item.productId, item.typeId)
                updatedType?.let {
                    item.price = it.cost
                    item.priceWithDiscount = RoundUtils.formatPrice(
                        it.costWithDiscount?.toDoubleOrNull(), true
                    )
                }
            }

            val index = contentList.indexOf(product)
            val typeProduct = contentList[index] as Product
            // The shown count and the stored quantity get the same value: quantity 2 with a
            // negative shift makes both 1.
            typeProduct.count = item.quantity + count
            item.quantity += count
            shopRepository.updateCartItem(item)

            viewState.showUpdatedProduct(product)
        }
    }

    fun getProductCount(productId: String) = shopRepository.getProductCount(productId)

    fun getProductType(productId: String, typeId: String) =
        shopRepository.getProductType(productId, typeId)

    private fun getTypeCost(type: ProductType): Double {
        return if (type.costWithDiscount != null && !type.costWithDiscount.equals("0.00")) {
            type.costWithDiscount!!.toDouble()
        } else {
            type.cost.toDouble()
        }
    }

    fun getCart(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    /**
     * Keys on tariff.tariffId, while findCartItem keys on order.tariffId.
     */
    fun getCartItem(productId: String): CartItem? = shopRepository.getCartItem(productId, tariff.tariffId)

    fun getSummaryCost(tariffId: String) = shopRepository.getCartSummaryCost(tariffId)

    fun clearCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }

    /**
     * The cutlery row is stored as a cart item whose product id is "cutlery".
     */
    fun findCutlery(tariffId: String): CartItem? {
        return shopRepository.getCartItem("cutlery", tariffId)
    }

    fun getCartList(tariffId: String) = shopRepository.getCartList(tariffId)
    fun getProvider(providerId: String) = shopRepository.getProvider(providerId)
}
