/*
 * Stands between the detail order presenter and its views: each DetailOrderView call is wrapped in
 * a command, queued by that command's strategy, then passed on to every attached view. When no
 * view is attached, the call returns right after queuing, and the queue is replayed to the next
 * view that attaches. A command on AddToEndSingleStrategy replaces any earlier queued command of
 * the same class, so a returning view gets only the latest value of each. The two
 * OneExecutionStateStrategy commands, startTracking and onTipsSent, leave the queue once a view
 * has received them.
 */
package com.braderel.pro.ui.tracking.detail_order

import androidx.core.util.Pair
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `DetailOrderView$$State` : MvpViewState<DetailOrderView>(), DetailOrderView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        // beforeApply must come before the view check, because it is what puts the command into
        // the queue; a state sent while no view is attached is still kept for replay.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showScreenState(screenState)
        }
        // For AddToEndSingleStrategy, afterApply leaves the queue as it is, so this command stays
        // as the latest screen state for views that attach later.
        viewCommands.afterApply(command)
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String) {
        val command = StartTrackingCommand(orderId, orderNumber, orderType)
        viewCommands.beforeApply(command)
        // The early return also skips afterApply, so this one-shot command stays queued until a
        // view attaches and receives it.
        if (hasNotView()) return
        for (view in views) {
            view.startTracking(orderId, orderNumber, orderType)
        }
        // Here afterApply removes the command, so a view that attaches later does not start
        // tracking a second time.
        viewCommands.afterApply(command)
    }

    override fun showReportButton(reportUrl: String) {
        val command = ShowReportButtonCommand(reportUrl)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showReportButton(reportUrl)
        }
        viewCommands.afterApply(command)
    }

    override fun showRating(rating: Int?) {
        val command = ShowRatingCommand(rating)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showRating(rating)
        }
        viewCommands.afterApply(command)
    }

    override fun showTips(tipList: List<Pair<WorkerTipsType, Float>>, summaryCost: String) {
        // The command keeps the same list object the caller passed, and a replay shows that list.
        val command = ShowTipsCommand(tipList, summaryCost)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showTips(tipList, summaryCost)
        }
        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<Address>, order: Order) {
        val command = ShowAddressListCommand(addressList, order)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAddressList(addressList, order)
        }
        viewCommands.afterApply(command)
    }

    override fun showRejectButton(show: Boolean) {
        val command = ShowRejectButtonCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showRejectButton(show)
        }
        viewCommands.afterApply(command)
    }

    override fun showOrder(order: Order, carData: CarData?, fine: String?) {
        val command = ShowOrderCommand(order, carData, fine)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showOrder(order, carData, fine)
        }
        viewCommands.afterApply(command)
    }

    override fun onTipsSent(success: Boolean) {
        // A tips result is one-shot like startTracking: it reaches a view once and is not shown
        // again after the screen is recreated.
        val command = OnTipsSentCommand(success)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.onTipsSent(success)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The first ViewCommand argument is the command's tag, which is the method name; the strategy
     * class passed beside it decides how the queue treats the command.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<DetailOrderView>("showScreenState", AddToEndSingleStrategy::class.java) {
        /**
         * Replay calls apply for a newly attached view, using the arguments stored when the
         * command was queued.
         */
        override fun apply(view: DetailOrderView) = view.showScreenState(screenState)
    }

    inner class StartTrackingCommand(val orderId: String, val orderNumber: String, val orderType: String) :
        ViewCommand<DetailOrderView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.startTracking(orderId, orderNumber, orderType)
    }

    inner class ShowReportButtonCommand(val reportUrl: String) :
        ViewCommand<DetailOrderView>("showReportButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.showReportButton(reportUrl)
    }

    inner class ShowRatingCommand(val rating: Int?) :
        ViewCommand<DetailOrderView>("showRating", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.showRating(rating)
    }

    inner class ShowTipsCommand(val tipList: List<Pair<WorkerTipsType, Float>>, val summaryCost: String) :
        ViewCommand<DetailOrderView>("showTips", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.showTips(tipList, summaryCost)
    }

    inner class ShowAddressListCommand(val addressList: List<Address>, val order: Order) :
        ViewCommand<DetailOrderView>("showAddressList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.showAddressList(addressList, order)
    }

    inner class ShowRejectButtonCommand(val show: Boolean) :
        ViewCommand<DetailOrderView>("showRejectButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.showRejectButton(show)
    }

    inner class ShowOrderCommand(val order: Order, val carData: CarData?, val fine: String?) :
        ViewCommand<DetailOrderView>("showOrder", AddToEndSingleStrategy::class.java) {
        /**
         * carData and fine may be null, and they are replayed as null.
         */
        override fun apply(view: DetailOrderView) = view.showOrder(order, carData, fine)
    }

    inner class OnTipsSentCommand(val success: Boolean) :
        ViewCommand<DetailOrderView>("onTipsSent", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DetailOrderView) = view.onTipsSent(success)
    }
}
