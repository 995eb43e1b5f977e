/*
 * Buffers and forwards every ProductDialogView call for Moxy. Each override wraps its arguments in
 * a matching inner command and hands it to viewCommands.beforeApply. It returns at once when no
 * view is attached, leaving the command queued. When views are attached, it calls the same method
 * on each of them and then calls afterApply. Every command uses OneExecutionStateStrategy, so a
 * queued command is delivered once to the next attached view and then dropped.
 */
package com.braderel.pro.ui.shop.product

import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductType
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy resolves the view state by this exact class name
open class `ProductDialogView$$State` : MvpViewState<ProductDialogView>(), ProductDialogView {

    /**
     * The order matters. The command is queued before any view is touched, so a detached dialog
     * still receives it later. afterApply runs only after every attached view has been called, and
     * it removes the command so a reattached view does not see it twice.
     */
    override fun showProduct(product: Product, imageFormat: String, cartItem: CartItem, currency: String) {
        val command = ShowProductCommand(product, imageFormat, cartItem, currency)
        // OneExecutionStateStrategy appends the command to the end of the queue here and never
        // replaces an earlier one.
        viewCommands.beforeApply(command)

        // With no attached view the command stays queued. MvpViewState applies it when a view
        // attaches and then drops it.
        if (hasNotView()) {
            return
        }

        viewCommands.run {
            // views is the state's set of attached views, so more than one view can receive the
            // same call.
            for (view in views) {
                view.showProduct(product, imageFormat, cartItem, currency)
            }

            // For a one-execution command this removes it from the queue, since the attached views
            // already have it.
            afterApply(command)
        }
    }

    /**
     * Follows the same order of queue, deliver and remove, and forwards the product and type
     * unchanged.
     */
    override fun showProductComposition(product: Product, productType: ProductType) {
        val command = ShowProductCompositionCommand(product, productType)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showProductComposition(product, productType)
            }

            afterApply(command)
        }
    }

    override fun showCutlery(cartItem: CartItem) {
        // The command stores references to the arguments, not copies. A delayed delivery therefore
        // sees the CartItem object as it is at replay time.
        val command = ShowCutleryCommand(cartItem)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showCutlery(cartItem)
            }

            afterApply(command)
        }
    }

    override fun showCartItem(cartItem: CartItem, typeIndex: Int, isSaved: Boolean) {
        // typeIndex and isSaved are captured by value at call time. A later replay uses this
        // call's values even if the presenter's state has changed since.
        val command = ShowCartItemCommand(cartItem, typeIndex, isSaved)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showCartItem(cartItem, typeIndex, isSaved)
            }

            afterApply(command)
        }
    }

    override fun changeQuantityState(isMinusEnabled: Boolean?, isPlusEnabled: Boolean) {
        // A null isMinusEnabled stays null in the command and reaches the view unchanged.
        val command = ChangeQuantityStateCommand(isMinusEnabled, isPlusEnabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.changeQuantityState(isMinusEnabled, isPlusEnabled)
            }

            afterApply(command)
        }
    }

    override fun setCheckListener(product: Product) {
        val command = SetCheckListenerCommand(product)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.setCheckListener(product)
            }

            afterApply(command)
        }
    }

    override fun setImageFavorite(response: Int) {
        // response is passed straight through; nothing here interprets it.
        val command = SetImageFavoriteCommand(response)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.setImageFavorite(response)
            }

            afterApply(command)
        }
    }

    override fun showQuantity(quantity: Int) {
        // Example: showQuantity(2) and then showQuantity(3) arrive while detached. Both commands
        // queue, and the next view receives 2 and then 3 in call order, because one-execution
        // commands are appended rather than replaced.
        val command = ShowQuantityCommand(quantity)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showQuantity(quantity)
            }

            afterApply(command)
        }
    }

    override fun showAdditives(additiveList: List<Additive>) {
        val command = ShowAdditivesCommand(additiveList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showAdditives(additiveList)
            }

            afterApply(command)
        }
    }

    override fun showCost(cost: Double, priceNoDiscount: Double?) {
        // priceNoDiscount may be null; it is queued and forwarded as null.
        val command = ShowCostCommand(cost, priceNoDiscount)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showCost(cost, priceNoDiscount)
            }

            afterApply(command)
        }
    }

    override fun showControlButton(enable: Boolean, resource: Int) {
        val command = ShowControlButtonCommand(enable, resource)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showControlButton(enable, resource)
            }

            afterApply(command)
        }
    }

    override fun showError(text: String) {
        // Example: showError("x") with no view queues a ShowErrorCommand and returns. On attach,
        // the view's showError("x") runs once and the command is removed, so a second reattach
        // does not repeat the error.
        val command = ShowErrorCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showError(text)
            }

            afterApply(command)
        }
    }

    override fun showSnackbar(text: String) {
        // Same flow as showError, with its own command class and tag.
        val command = ShowSnackbarCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.showSnackbar(text)
            }

            afterApply(command)
        }
    }

    override fun onUpdatedProduct(isDeleted: Boolean, withDismiss: Boolean, refreshCostRequired: Boolean, count: Int) {
        // The three flags and the count are captured together, so a replay delivers them as one
        // call with the values from this moment.
        val command = OnUpdatedProductCommand(isDeleted, withDismiss, refreshCostRequired, count)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        viewCommands.run {
            for (view in views) {
                view.onUpdatedProduct(isDeleted, withDismiss, refreshCostRequired, count)
            }

            afterApply(command)
        }
    }

    /**
     * Each inner command holds one call's arguments together with a tag and a strategy class. The
     * tag matches the method name, and OneExecutionStateStrategy does not use it to drop earlier
     * commands.
     */
    inner class ShowProductCommand(
            val product: Product,
            val imageFormat: String,
            val cartItem: CartItem,
            val currency: String
    ) : ViewCommand<ProductDialogView>(
            "showProduct",
            OneExecutionStateStrategy::class.java
    ) {
        /**
         * Moxy calls apply both when a queued command is replayed on attach and when it restores
         * state. It calls the view directly, so it never queues anything again.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showProduct(product, imageFormat, cartItem, currency)
        }
    }

    inner class ShowProductCompositionCommand(
            val product: Product,
            val productType: ProductType
    ) : ViewCommand<ProductDialogView>(
            "showProductComposition",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showProductComposition(product, productType)
        }
    }

    /**
     * Being inner, each command instance keeps a reference to the state object that created it.
     */
    inner class ShowCutleryCommand(
            val cartItem: CartItem
    ) : ViewCommand<ProductDialogView>(
            "showCutlery",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showCutlery(cartItem)
        }
    }

    inner class ShowCartItemCommand(
            val cartItem: CartItem,
            val typeIndex: Int,
            val isSaved: Boolean
    ) : ViewCommand<ProductDialogView>(
            "showCartItem",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showCartItem(cartItem, typeIndex, isSaved)
        }
    }

    inner class ChangeQuantityStateCommand(
            val isMinusEnabled: Boolean?,
            val isPlusEnabled: Boolean
    ) : ViewCommand<ProductDialogView>(
            "changeQuantityState",
            OneExecutionStateStrategy::class.java
    ) {
        /**
         * Replays the stored minus flag as is, including null.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.changeQuantityState(isMinusEnabled, isPlusEnabled)
        }
    }

    inner class SetCheckListenerCommand(
            val product: Product
    ) : ViewCommand<ProductDialogView>(
            "setCheckListener",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.setCheckListener(product)
        }
    }

    inner class SetImageFavoriteCommand(
            val response: Int
    ) : ViewCommand<ProductDialogView>(
            "setImageFavorite",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.setImageFavorite(response)
        }
    }

    inner class ShowQuantityCommand(
            val quantity: Int
    ) : ViewCommand<ProductDialogView>(
            "showQuantity",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showQuantity(quantity)
        }
    }

    inner class ShowAdditivesCommand(
            val additiveList: List<Additive>
    ) : ViewCommand<ProductDialogView>(
            "showAdditives",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showAdditives(additiveList)
        }
    }

    inner class ShowCostCommand(
            val cost: Double,
            val priceNoDiscount: Double?
    ) : ViewCommand<ProductDialogView>(
            "showCost",
            OneExecutionStateStrategy::class.java
    ) {
        /**
         * Delivers the stored cost and the possibly null undiscounted price in that order.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showCost(cost, priceNoDiscount)
        }
    }

    inner class ShowControlButtonCommand(
            val enable: Boolean,
            val resource: Int
    ) : ViewCommand<ProductDialogView>(
            "showControlButton",
            OneExecutionStateStrategy::class.java
    ) {
        /**
         * The resource value is forwarded unchanged together with the enable flag.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showControlButton(enable, resource)
        }
    }

    inner class ShowErrorCommand(
            val text: String
    ) : ViewCommand<ProductDialogView>(
            "showError",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showError(text)
        }
    }

    inner class ShowSnackbarCommand(
        val text: String
    ) : ViewCommand<ProductDialogView>(
        "showSnackbar",
        OneExecutionStateStrategy::class.java
    ) {
        /**
         * Delivers the stored text once, like every other command here.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.showSnackbar(text)
        }
    }

    inner class OnUpdatedProductCommand(
            val isDeleted: Boolean,
            val withDismiss: Boolean,
            val refreshCostRequired: Boolean,
            val count: Int
    ) : ViewCommand<ProductDialogView>(
            "onUpdatedProduct",
            OneExecutionStateStrategy::class.java
    ) {
        /**
         * Passes the four stored values back in the same order as the interface method declares
         * them.
         */
        override fun apply(mvpView: ProductDialogView) {
            mvpView.onUpdatedProduct(isDeleted, withDismiss, refreshCostRequired, count)
        }
    }

}
