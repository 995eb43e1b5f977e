/*
 * Implements the main provider screen's view contract as a Moxy view state. Each call is packed
 * into a ViewCommand object and handed to the inherited command queue before it is forwarded to
 * the attached views. With OneExecutionStateStrategy, beforeApply appends the command and
 * afterApply removes it. A command issued while no view is attached therefore stays queued, and
 * its apply method runs it once when a view attaches. A command that has been delivered is
 * dropped, so it is not shown again on a later attach.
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
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Follows the View$$State naming pattern of Moxy's generated view states. views (the attached
 * views) and viewCommands (the pending queue) are inherited from MvpViewState, and every override
 * below runs the same four steps: build the command, queue it, return early if detached, otherwise
 * deliver it and dequeue it.
 */
open class `MainProviderView$$State`: MvpViewState<MainProviderView>(), MainProviderView {

    override fun updateScreenContent(scrollToTop: Boolean) {
        // The command holds the arguments as they were at call time, so a later replay passes
        // those same values to the view.
        val command = UpdateScreenContentCommand(scrollToTop)
        // Queuing happens before the attachment check so that the call is recorded even when there
        // is nobody to show it to yet.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, which leaves the command in the queue for delivery on
        // the next attach. For example, a call made while the screen is detached runs once when a
        // view attaches.
        if (hasNotView()) return

        // Each attached view receives the call in iteration order. If one of them throws, the
        // remaining views are skipped and afterApply is never reached, so the command stays
        // queued.
        for (view in views) view.updateScreenContent(scrollToTop)

        // Removing the command after delivery is what makes it one-shot. Without this step, every
        // re-attach would run the same refresh again.
        viewCommands.afterApply(command)
    }

    /**
     * badgeId is nullable and is null when the caller omits it, because the override inherits the
     * interface default.
     */
    override fun openSection(sectionId: String, title: String, badgeId: String?) {
        val command = OpenSectionCommand(sectionId, title, badgeId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.openSection(sectionId, title, badgeId)

        viewCommands.afterApply(command)
    }

    override fun showNewsList() {
        // A new command object is created on each call and the strategy does not merge duplicates.
        // Two calls made while detached therefore queue two entries, and both run on attach.
        val command = ShowNewsListCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showNewsList()

        viewCommands.afterApply(command)
    }

    override fun showBannerList(newsList: List<News>) {
        val command = ShowBannerListCommand(newsList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showBannerList(newsList)

        viewCommands.afterApply(command)
    }

    override fun showSnackbar(text: String) {
        // Calling this three times while detached queues three commands, so the attaching view
        // shows three snackbars in call order.
        val command = ShowSnackbarCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showSnackbar(text)

        viewCommands.afterApply(command)
    }

    override fun showStoryList(storyList: List<StoryItem>) {
        val command = ShowStoryListCommand(storyList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showStoryList(storyList)

        viewCommands.afterApply(command)
    }

    override fun handleProfile() {
        val command = HandleProfileCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.handleProfile()

        viewCommands.afterApply(command)
    }

    /**
     * Despite the name, this is a command like the others and returns nothing. It only passes the
     * boolean on to the view.
     */
    override fun isFilterExist(filterExist: Boolean) {
        val command = IsFilterExistCommand(filterExist)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.isFilterExist(filterExist)

        viewCommands.afterApply(command)
    }

    override fun updateBottomContainer(isVisible: Boolean) {
        val command = UpdateBottomContainerCommand(isVisible)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.updateBottomContainer(isVisible)

        viewCommands.afterApply(command)
    }

    override fun showContactButton(show: Boolean) {
        val command = ShowContactButtonCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showContactButton(show)

        viewCommands.afterApply(command)
    }

    override fun updateProductList(tariffId: String) {
        val command = UpdateProductListCommand(tariffId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.updateProductList(tariffId)

        viewCommands.afterApply(command)
    }

    override fun showProductSaleList(productList: List<Product>) {
        // The list is stored in the command as received, so a replay hands the view the same list
        // instance the presenter passed.
        val command = ShowProductSaleListCommand(productList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showProductSaleList(productList)

        viewCommands.afterApply(command)
    }

    override fun showUpdatedProduct(product: Product) {
        val command = ShowUpdatedProductCommand(product)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showUpdatedProduct(product)

        viewCommands.afterApply(command)
    }

    override fun showProductBadgeList(badgeId: Int, productList: List<Product>) {
        val command = ShowProductBadgeListCommand(badgeId, productList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showProductBadgeList(badgeId, productList)

        viewCommands.afterApply(command)
    }

    override fun showProductList(sectionList: List<Section>?, products: List<IHasId>,
                                 filtered: Boolean, scrollToTop: Boolean) {
        // All four arguments, including a null sectionList, are captured together so that a
        // replayed call keeps the filtered and scrollToTop flags that came with the data.
        val command = ShowProductListCommand(sectionList, products, filtered, scrollToTop)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showProductList(sectionList, products, filtered, scrollToTop)

        viewCommands.afterApply(command)
    }

    override fun showPromoSectionList(sectionList: List<IHasId>) {
        val command = ShowPromoSectionListCommand(sectionList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showPromoSectionList(sectionList)

        viewCommands.afterApply(command)
    }

    override fun showSpecializationList(specializationList: List<IHasId>) {
        val command = ShowSpecializationListCommand(specializationList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showSpecializationList(specializationList)

        viewCommands.afterApply(command)
    }

    override fun showContentPlug() {
        val command = ShowContentPlugCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showContentPlug()

        viewCommands.afterApply(command)
    }

    /**
     * isGpsAddress has no default here, but callers still get false when they omit it, because an
     * override inherits the interface's default values.
     */
    override fun showAddress(address: BaseAddress, deliveryType: String?, isGpsAddress: Boolean) {
        val command = ShowAddressCommand(address, deliveryType, isGpsAddress)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showAddress(address, deliveryType, isGpsAddress)

        viewCommands.afterApply(command)
    }

    override fun showProviderAddressSelection(providerId: String) {
        val command = ShowProviderAddressSelectionCommand(providerId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showProviderAddressSelection(providerId)

        viewCommands.afterApply(command)
    }

    override fun clearContentList() {
        // Because the queue only appends, a clear followed by showProductList while detached is
        // replayed in that same order. The clear is not dropped when newer content arrives.
        val command = ClearContentListCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.clearContentList()

        viewCommands.afterApply(command)
    }

    override fun configContent(blockList: List<Pair<String, String?>>) {
        // The list of String pairs (second element nullable) is forwarded without inspection. Any
        // meaning given to the pairs belongs to the view.
        val command = ConfigContentCommand(blockList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.configContent(blockList)

        viewCommands.afterApply(command)
    }

    override fun showCurrentLocation(location: LatLng) {
        val command = ShowCurrentLocationCommand(location)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showCurrentLocation(location)

        viewCommands.afterApply(command)
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String,
                               orderStatus: String) {
        // The four order values are kept in the command, so tracking that is started while
        // detached begins with these values once a view attaches.
        val command = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.startTracking(orderId, orderNumber, orderType, orderStatus)

        viewCommands.afterApply(command)
    }

    override fun showPopup(text: String) {
        val command = ShowPopupCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showPopup(text)

        viewCommands.afterApply(command)
    }

    override fun showSectionList(sectionList: List<Section>) {
        val command = ShowSectionListCommand(sectionList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) view.showSectionList(sectionList)

        viewCommands.afterApply(command)
    }

    /**
     * Each command is an inner class, so it can be built only through this state instance. Its
     * constructor properties hold the call's arguments. The tag string repeats the method name,
     * and the strategy class tells the queue how to place and remove the command. apply is the
     * replay path, which calls one view with the stored arguments.
     */
    inner class UpdateScreenContentCommand(val scrollToTop: Boolean):
        ViewCommand<MainProviderView>("updateScreenContent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.updateScreenContent(scrollToTop)
        }
    }
    /**
     * Stores a nullable badgeId as given, so a replay can pass null through to openSection.
     */
    inner class OpenSectionCommand(val sectionId: String, val title: String,
                                   val badgeId: String?):
        ViewCommand<MainProviderView>("openSection", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.openSection(sectionId, title, badgeId)
        }
    }
    /**
     * Has no fields, so every instance replays the same parameterless call.
     */
    inner class ShowNewsListCommand:
        ViewCommand<MainProviderView>("showNewsList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showNewsList()
        }
    }
    inner class ShowBannerListCommand(val newsList: List<News>):
        ViewCommand<MainProviderView>("showBannerList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showBannerList(newsList)
        }
    }
    inner class ShowSnackbarCommand(val text: String):
        ViewCommand<MainProviderView>("showSnackbar", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showSnackbar(text)
        }
    }
    inner class ShowStoryListCommand(val storyList: List<StoryItem>):
        ViewCommand<MainProviderView>("showStoryList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showStoryList(storyList)
        }
    }
    inner class HandleProfileCommand:
        ViewCommand<MainProviderView>("handleProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.handleProfile()
        }
    }
    inner class IsFilterExistCommand(val filterExist: Boolean):
        ViewCommand<MainProviderView>("isFilterExist", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.isFilterExist(filterExist)
        }
    }
    inner class UpdateBottomContainerCommand(val isVisible: Boolean):
        ViewCommand<MainProviderView>("updateBottomContainer", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.updateBottomContainer(isVisible)
        }
    }
    inner class ShowContactButtonCommand(val show: Boolean):
        ViewCommand<MainProviderView>("showContactButton", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showContactButton(show)
        }
    }
    inner class UpdateProductListCommand(val tariffId: String):
        ViewCommand<MainProviderView>("updateProductList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.updateProductList(tariffId)
        }
    }
    inner class ShowProductSaleListCommand(val productList: List<Product>):
        ViewCommand<MainProviderView>("showProductSaleList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showProductSaleList(productList)
        }
    }
    inner class ShowUpdatedProductCommand(val product: Product):
        ViewCommand<MainProviderView>("showUpdatedProduct", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showUpdatedProduct(product)
        }
    }
    inner class ShowProductBadgeListCommand(val badgeId: Int, val productList: List<Product>):
        ViewCommand<MainProviderView>("showProductBadgeList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showProductBadgeList(badgeId, productList)
        }
    }
    /**
     * Field order matches the view method's parameter order, and apply passes the fields
     * positionally in that same order.
     */
    inner class ShowProductListCommand(val sectionList: List<Section>?,
                                       val products: List<IHasId>, val filtered: Boolean,
                                       val scrollToTop: Boolean):
        ViewCommand<MainProviderView>("showProductList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showProductList(sectionList, products, filtered, scrollToTop)
        }
    }
    inner class ShowPromoSectionListCommand(val sectionList: List<IHasId>):
        ViewCommand<MainProviderView>("showPromoSectionList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showPromoSectionList(sectionList)
        }
    }
    inner class ShowSpecializationListCommand(val specializationList: List<IHasId>):
        ViewCommand<MainProviderView>("showSpecializationList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showSpecializationList(specializationList)
        }
    }
    inner class ShowContentPlugCommand:
        ViewCommand<MainProviderView>("showContentPlug", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showContentPlug()
        }
    }
    inner class ShowAddressCommand(val address: BaseAddress, val deliveryType: String?,
                                   val isGpsAddress: Boolean):
        ViewCommand<MainProviderView>("showAddress", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showAddress(address, deliveryType, isGpsAddress)
        }
    }
    /**
     * The tag is split across two lines only for length, and it still equals the method name.
     */
    inner class ShowProviderAddressSelectionCommand(val providerId: String):
        ViewCommand<MainProviderView>("showProviderAddressSelection",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showProviderAddressSelection(providerId)
        }
    }
    inner class ClearContentListCommand:
        ViewCommand<MainProviderView>("clearContentList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.clearContentList()
        }
    }
    /**
     * Holds the pair list unchanged for replay into configContent.
     */
    inner class ConfigContentCommand(val blockList: List<Pair<String, String?>>):
        ViewCommand<MainProviderView>("configContent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.configContent(blockList)
        }
    }
    inner class ShowCurrentLocationCommand(val location: LatLng):
        ViewCommand<MainProviderView>("showCurrentLocation", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showCurrentLocation(location)
        }
    }
    /**
     * The four String fields are passed positionally. Swapping two of them in apply would still
     * compile, so the order must match startTracking's signature.
     */
    inner class StartTrackingCommand(val orderId: String, val orderNumber: String,
                                     val orderType: String, val orderStatus: String):
        ViewCommand<MainProviderView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.startTracking(orderId, orderNumber, orderType, orderStatus)
        }
    }
    inner class ShowPopupCommand(val text: String):
        ViewCommand<MainProviderView>("showPopup", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showPopup(text)
        }
    }
    /**
     * Like every other command here, it uses OneExecutionStateStrategy, so a section list
     * delivered to one attach is not redelivered to the next.
     */
    inner class ShowSectionListCommand(val sectionList: List<Section>):
        ViewCommand<MainProviderView>("showSectionList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainProviderView) {
            mvpView.showSectionList(sectionList)
        }
    }
}
