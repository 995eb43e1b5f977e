package com.braderel.pro.ui.main.provider

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.ui.base.recyclerview.RecyclerViewInnerItemList
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import com.braderel.pro.ui.main.provider.data.ScreenBlockOrdered
import com.braderel.pro.util.business.BusinessUtils
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class MainProviderPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository
) : MvpPresenter<MainProviderView>() {

    var provider: Provider? = null
        private set
    private var tariffId: String? = null
    private val IO: CoroutineDispatcher = Dispatchers.IO
    private val UI: CoroutineDispatcher = Dispatchers.Main
    private var itemListOrdered: List<ScreenBlockOrdered> = listOf()
    var specializationList: List<IHasId> = listOf()
        private set
    var promoSectionList: List<IHasId> = listOf()
        private set
    var sectionResponseList: List<Section> = listOf()
        private set
    var saleProductList: List<IHasId> = listOf()
        private set
    var storyList: List<IHasId> = listOf()
        private set
    var bannerList: List<IHasId> = listOf()
        private set

    /**
     * Blocks appear in the order of itemListOrdered; a type not matched below adds nothing. Each
     * inner list gets the current time when built, so every call gives it a fresh value.
     */
    fun contentForShow(): List<IHasId> = mutableListOf<IHasId>().apply {
        for (item in itemListOrdered) {
            when (item.type) {
                "stories" ->
                    this += listOf(RecyclerViewInnerItemList(storyList, Date().time))
                "search" ->
                    this += fakeSearchButton
                "providers" ->
                    this += providerList
                "promo_sections" ->
                    this += listOf(RecyclerViewInnerItemList(promoSectionList, Date().time))
                "news" ->
                    this += newsList
                "badge" -> {
                    // A badge block without a param is skipped, and the loop goes on to the next
                    // block.
                    val param = item.param ?: continue
                    // param must be an integer string, or toInt() throws NumberFormatException.
                    val badgeList = badgeListCollection[param.toInt()]
                    this += if (!badgeList.isNullOrEmpty()) {
                        // The title comes from the first entry alone, which must be a Product or
                        // the cast throws.
                        val title = BusinessUtils.getProductBadgeDescription(context, badgeList[0] as Product)
                        listOf(
                            ViewHolderFactory.FullSpanTitle(title, onClick = {
                                    viewState.openSection(param, title, param)
                                }
                            )
                        ) + listOf(RecyclerViewInnerItemList(badgeList, Date().time))
                    } else listOf<IHasId>()
                }
                "items" ->
                    this += productList
                "promo" ->
                    this += listOf(RecyclerViewInnerItemList(bannerList, Date().time))
                "specialization" ->
                    this += listOf(RecyclerViewInnerItemList(specializationList, Date().time))
                "sale_items" ->
                    this += if (saleProductList.isNotEmpty()) {
                        listOf(
                            ViewHolderFactory.FullSpanTitle(
                                context.getString(R.string.promotions), onClick = {
                                    viewState.openSection("sale_items", context.getString(R.string.promotions))
                                }
                            )
                        ) + listOf(
                            RecyclerViewInnerItemList(
                                saleProductList,
                                Date().time
                            )
                        )
                    } else listOf<IHasId>()
                "section" ->
                    this += if ((sectionResponseList + sectionList).isNotEmpty()) {
                        // The title shows when either list has entries. With catalogType "items"
                        // the sections go in one inner list; otherwise sectionList entries are
                        // added one by one.
                        listOf(
                            ViewHolderFactory.FullSpanTitle(context.getString(R.string.catalog))
                        ) + if (provider?.catalogType == "items") listOf(
                            RecyclerViewInnerItemList(
                                sectionResponseList,
                                Date().time
                            )
                        ) else sectionList
                    } else listOf<IHasId>()
            }
        }
    }

    fun refreshProductSelectedCount() {
        // Without a tariff there is no cart to compare, so nothing is refreshed.
        val tariffId = this.tariffId ?: return
        presenterScope.launch(IO) {
            // The local cart is read before the repository call, so later changes to it are not
            // compared here.
            val localCart = cartList
            val cartItems: List<CartItem> = shopRepository.getCartList(tariffId)

            val badges = mutableListOf<IHasId>()
            // Badge products are included so their counts match the cart as well.
            badgeListCollection.values.forEach { badges += it.toMutableList() }
            for (item in (productList + saleProductList + badges)) {
                if (item is Product) {
                    val cartItem = cartItems.find { it.productId == item.productId }
                    val lostCartItem = localCart.find { it.productId == item.productId }
                    // A product missing from the stored cart is reset to 0.
                    item.count = cartItem?.quantity ?: 0
                    // The local cart holds a quantity the stored cart does not
                    if (lostCartItem != null && (cartItem == null || lostCartItem.quantity != cartItem.quantity))
                        // View calls go through the main thread, once for each mismatched product.
                        withContext(UI) { viewState.updateProductCount(lostCartItem, item) }
                }
            }
        }
    }
}
