/*
 * Declares the commands a presenter can send to the main provider screen: content lists, address
 * and location display, navigation, order tracking and one-off messages. Every method carries
 * Moxy's OneExecution strategy, so the matching state class queues a call made while no view is
 * attached and delivers it once, without replaying it on later attaches. Default argument values
 * declared here also apply to each implementation, because a Kotlin override cannot declare
 * defaults of its own.
 */
package com.braderel.pro.ui.main.provider

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.StoryItem
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Section
import kotlin.Pair
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface MainProviderView: MvpView {
    /**
     * A refresh requested while no view is attached waits in the queue and runs once on the next
     * attach. A caller that omits scrollToTop passes true.
     */
    @OneExecution
    fun updateScreenContent(scrollToTop: Boolean = true)

    @OneExecution
    fun openSection(sectionId: String, title: String,
                    badgeId: String? = null)

    @OneExecution
    fun showNewsList()

    @OneExecution
    fun showBannerList(newsList: List<News>)

    @OneExecution
    fun showSnackbar(text: String)

    @OneExecution
    fun showStoryList(storyList: List<StoryItem>)

    @OneExecution
    fun handleProfile()

    @OneExecution
    fun isFilterExist(filterExist: Boolean)

    @OneExecution
    fun updateBottomContainer(isVisible: Boolean)

    @OneExecution
    fun showContactButton(show: Boolean)

    @OneExecution
    fun updateProductList(tariffId: String)

    @OneExecution
    fun showProductSaleList(productList: List<Product>)

    @OneExecution
    fun showUpdatedProduct(product: Product)

    @OneExecution
    fun showProductBadgeList(badgeId: Int, productList: List<Product>)

    /**
     * sectionList may be null while products may not. filtered and scrollToTop reach the view
     * unchanged, and scrollToTop defaults to true, as in updateScreenContent.
     */
    @OneExecution
    fun showProductList(sectionList: List<Section>?, products: List<IHasId>,
                        filtered: Boolean, scrollToTop: Boolean = true)

    @OneExecution
    fun showPromoSectionList(sectionList: List<IHasId>)

    @OneExecution
    fun showSpecializationList(specializationList: List<IHasId>)

    @OneExecution
    fun showContentPlug()

    /**
     * deliveryType may be null, and isGpsAddress is false whenever a caller leaves it out.
     */
    @OneExecution
    fun showAddress(address: BaseAddress, deliveryType: String?,
                    isGpsAddress: Boolean = false)

    @OneExecution
    fun showProviderAddressSelection(providerId: String)

    @OneExecution
    fun clearContentList()

    @OneExecution
    fun configContent(blockList: List<Pair<String, String?>>)

    @OneExecution
    fun showCurrentLocation(location: LatLng)

    @OneExecution
    fun startTracking(orderId: String, orderNumber: String,
                      orderType: String, orderStatus: String)

    @OneExecution
    fun showPopup(text: String)

    @OneExecution
    fun showSectionList(sectionList: List<Section>)
}
