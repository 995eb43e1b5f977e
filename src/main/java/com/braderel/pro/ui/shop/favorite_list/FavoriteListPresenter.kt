/*
 * Drives a provider's favorite product list and the cart edits made from it. init must run first,
 * because it sets the lateinit providerId and profile and reads the temporary order and its
 * tariffId, which the cart lookups depend on. getPage builds a paged product flow from the
 * repository and hands it to the view. Adding, changing and deleting cart items goes through
 * shopRepository. Stock limits are checked against the order's provider address. Each change that
 * succeeds ends with showUpdatedProduct.
 */
package com.braderel.pro.ui.shop.favorite_list

import android.content.Context
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.util.RoundUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

class FavoriteListPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<FavoriteListView>() {
    /**
     * Set only in init; calling getPage before init throws because this is still uninitialized.
     */
    lateinit var profile: Profile
    /**
     * In this class it is only appended to by insertCartItemFromCatalog; the stored cart lives in
     * shopRepository.
     */
    var cartList: MutableList<CartItem> = mutableListOf()
    lateinit var providerId: String
    var flow: Flow<PagingData<IHasId>> = emptyFlow()
    /**
     * Copied from the temporary order and may be null; getCartItem needs it non-null.
     */
    var tariffId: String? = null
    var order: Order? = null

    fun init(providerId: String) {
        this.providerId = providerId
        // With no temporary order, findCartItem returns null and isProductInStock returns true.
        order = orderRepository.getTempOrder()
        tariffId = order?.tariffId
        profile = profileRepository.getProfile()
    }

    fun getPage(addressId: String?, providerId: String, tariffId: String) {
        flow = shopRepository.getPageProduct(
            addressId,
            providerId,
            profile,
            productItemToProductMapper,
            tariffId
        )
        // cachedIn keeps the loaded pages in presenterScope, so they outlive a recreated view
        // while the presenter lives.
        viewState.showList(flow.cachedIn(presenterScope))
    }

    fun getShopProvider(): Provider? {
        return shopRepository.getProvider(providerId)
    }

    fun getProductCount(productId: String): Int {
        return shopRepository.getProductCount(productId)
    }

    fun getCartList(tariffId: String): MutableList<CartItem>? {
        // toMutableList returns a new list, so edits to the result do not change the repository's
        // list.
        return shopRepository.getCartList(tariffId).toMutableList()
    }

    fun findCutlery(tariffId: String): CartItem? {
        return shopRepository.getCartItem("cutlery", tariffId)
    }

    fun clearCart(tariffId: String) = shopRepository.deleteCartList(tariffId)

    fun getProductType(productId: String, typeId: String): ProductType? {
        return shopRepository.getProductType(productId, typeId)
    }

    private fun findCartItem(productId: String): CartItem? {
        return order?.let {
            shopRepository.getCartItem(productId, it.tariffId)
        }
    }

    // сравнить текущий провайдер с тем, который уже хранится в корзине
    fun isSameProvider(providerId: String, tariffId: String): Boolean {
        val cartList = shopRepository.getCartList(tariffId)
        // An empty cart accepts any provider; otherwise only the first item's providerId is
        // compared, which assumes the whole cart comes from one provider.
        return if (cartList.isEmpty()) {
            true
        } else {
            cartList[0].providerId == providerId
        }
    }

    // получить позицию корзины
    fun getCartItem(productId: String): CartItem? {
        return shopRepository.getCartItem(productId, tariffId!!)
    }

    // проверить товар на наличие
    fun isProductInStock(product: Product): Boolean {
        // Needs both an order and a selected provider address; missing either, the product counts
        // as in stock.
        order?.let {
            val addressId = orderRepository.getSelectedProviderAddressId(it)
            addressId?.let {
                return shopRepository.isProductOnStock(product.productId, it)
            }
        }
        return true
    }

    // проверить остатки позиции в корзине или наличие товара
    fun isRemaindersAvailable(product: Product): Boolean {
        // A product already in the cart is checked for room for one more unit; one not in the cart
        // falls back to the stock check.
        return findCartItem(product.productId)?.let {
            isRemaindersAvailable(it, true)
        } ?: isProductInStock(product)
    }

    fun updateQuantity(product: Product, isPositiveShift: Boolean) {
        val unit = if (isPositiveShift) 1 else -1
        findCartItem(product.productId)?.let {
            // Decreases always pass this check. With quantity 3 and remainders count 3, an
            // increase is refused and a decrease goes through.
            if (isRemaindersAvailable(it, isPositiveShift)) {
                if (it.productId != "cutlery") { // кроме столовых приборов
                    // Cutlery keeps its price; other items take the current cost and discounted
                    // cost from their stored product type.
                    getProductType(it.productId, it.typeId)?.let {productType ->
                        it.price = productType.cost
                        it.priceWithDiscount = RoundUtils.formatPrice(productType.costWithDiscount?.toDoubleOrNull(), true)
                    }
                }
                // Uses the repository count read before updateCartItem saves the change, e.g. 2
                // plus an increase gives 3.
                product.count = getProductCount(it.productId) + unit
                it.quantity += unit
                shopRepository.updateCartItem(it)
                viewState.showUpdatedProduct(product)
            }
        }

    }


    /**
     * Only increases are limited: a null provider address is logged and allowed, missing
     * remainders are allowed, and otherwise an item is refused once quantity reaches the count (5
     * of 5 gives false, 4 of 5 gives true).
     */
    private fun isRemaindersAvailable(cartItem: CartItem, isPositiveShift: Boolean): Boolean {
        if (isPositiveShift) {
            if (order?.providerAddressId != null) {
                val productRemainders: ProductRemainders? = shopRepository.getProductRemainders(cartItem.productId, order?.providerAddressId!!, cartItem.typeId)
                return if (productRemainders != null) {
                    when {
                        cartItem.quantity >= productRemainders.count -> false// количество в заказе не меньше доступного на складе
                        else -> true
                    }
                } else true //возвращает true, если остатки не найдены
            } else Timber.e("Provider address id is null")
        }
        return true
    }

    // удалить позицию
    fun deleteCartItem(product: Product): Int {
        // Returns the repository's delete count, or 0 when the product is not in the cart. In that
        // case the view is not updated.
        val cartItem = findCartItem(product.productId)

        return cartItem?.let {
            val count = shopRepository.deleteCartItem(it.id)
            product.count = 0
            viewState.showUpdatedProduct(product)
            count
        } ?: 0
    }

    fun insertCartItemFromCatalog(product: Product) {
        val cartItem = CartItem()
        cartItem.productName = product.name
        cartItem.productId = product.productId
        cartItem.providerId = product.providerId
        cartItem.sort = 0
        // The product must carry a typeId and a sectionId here, or the non-null assertions throw.
        cartItem.typeId = product.typeId!!
        cartItem.typeName = product.typeName
        cartItem.tariffId = tariffId
        cartItem.sectionId = product.sectionId!!
        // Quantity stays 0 during the check, so 0 >= count refuses the insert only when the
        // remainders count is 0 or below.
        cartItem.quantity = 0
        // A missing type cost becomes "0.00".
        cartItem.price = product.typeCost ?: "0.00"
        cartItem.priceWithDiscount = RoundUtils.formatPrice(product.typeCostDiscount?.toDoubleOrNull(), true)
        cartItem.additiveCost = "0.00"
        cartItem.additiveIds = ""
        if (isRemaindersAvailable(cartItem, true)) {
            cartItem.quantity = 1
            // The product type is saved with the item so that updateQuantity can later reload its
            // prices through getProductType.
            val productType = ProductType(
                cartItem.typeId,
                cartItem.typeName.orEmpty(),
                cartItem.price,
                cartItem.priceWithDiscount,
                product.typeDescription.orEmpty()
            )
            productType.productId = product.productId
            // Computed from the count before insertCartItem runs, so 0 becomes 1.
            product.count = getProductCount(cartItem.productId) + 1
            cartList.add(cartItem)
            shopRepository.upsertProductType(productType)
            shopRepository.insertCartItem(cartItem)
            viewState.showUpdatedProduct(product)
        }
    }

}
