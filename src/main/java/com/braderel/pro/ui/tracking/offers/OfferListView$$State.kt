/*
 * Moxy view state for OfferListView: each interface call is wrapped in a command object, handed to
 * the command queue, forwarded to every attached view, and then reported back to the queue. The
 * inner command classes hold the call arguments, so a queued call can be replayed later through
 * apply. Every command uses OneExecutionStateStrategy, so under Moxy's rules a call reaches a view
 * once and is not replayed after a later reattach.
 */
package com.braderel.pro.ui.tracking.offers

import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OfferListView$$State`: MvpViewState<OfferListView>(), OfferListView {

    /**
     * All five overrides follow the same order. They build the command, call beforeApply, deliver
     * to views only if any are attached, and then call afterApply. beforeApply runs even when no
     * view is attached, so the command is queued under its strategy and can still be delivered
     * when a view attaches.
     */
    override fun startTracking(orderId: String) {
        val command = StartTrackingCommand(orderId)
        this.viewCommands.beforeApply(command)
        if (!this.hasNotView()) {
            val views = this.views
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                view.startTracking(orderId)
            }
            // afterApply is reached only after a real delivery, which lets the queue treat this
            // one-shot command as already executed.
            this.viewCommands.afterApply(command)
        }
    }

    override fun enableResponseChecking(enable: Boolean) {
        val command = EnableResponseCheckingCommand(enable)
        this.viewCommands.beforeApply(command)
        if (!this.hasNotView()) {
            val views = this.views
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                view.enableResponseChecking(enable)
            }
            this.viewCommands.afterApply(command)
        }
    }

    override fun onStartResultChecking(processing: Boolean, requestId: String) {
        val command = OnStartResultCheckingCommand(processing, requestId)
        this.viewCommands.beforeApply(command)
        if (!this.hasNotView()) {
            val views = this.views
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                view.onStartResultChecking(processing, requestId)
            }
            this.viewCommands.afterApply(command)
        }
    }

    override fun showOfferList(list: List<WorkerOffer>) {
        val command = ShowOfferListCommand(list)
        this.viewCommands.beforeApply(command)
        if (!this.hasNotView()) {
            val views = this.views
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                view.showOfferList(list)
            }
            this.viewCommands.afterApply(command)
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        this.viewCommands.beforeApply(command)
        if (!this.hasNotView()) {
            val views = this.views
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                view.showScreenState(screenState)
            }
            this.viewCommands.afterApply(command)
        }
    }

    inner class EnableResponseCheckingCommand: ViewCommand<OfferListView> {
        val enable: Boolean
        /**
         * The first super argument is the tag naming the view method. The strategy class tells the
         * queue how to keep or drop this command relative to others.
         */
        constructor(enable: Boolean): super("enableResponseChecking", OneExecutionStateStrategy::class.java) {
            this.enable = enable
        }
        /**
         * The queue calls apply when it replays a pending command onto a view that attaches after
         * the original call.
         */
        override fun apply(mvpView: OfferListView) {
            mvpView.enableResponseChecking(enable)
        }
    }

    inner class OnStartResultCheckingCommand: ViewCommand<OfferListView> {
        val processing: Boolean
        val requestId: String
        /**
         * Both arguments are stored together, so a replay repeats the call with the same
         * processing flag and requestId pairing.
         */
        constructor(processing: Boolean, requestId: String): super("onStartResultChecking", OneExecutionStateStrategy::class.java) {
            this.processing = processing
            this.requestId = requestId
        }
        override fun apply(mvpView: OfferListView) {
            mvpView.onStartResultChecking(processing, requestId)
        }
    }

    inner class ShowOfferListCommand: ViewCommand<OfferListView> {
        val list: List<WorkerOffer>
        constructor(list: List<WorkerOffer>): super("showOfferList", OneExecutionStateStrategy::class.java) {
            this.list = list
        }
        override fun apply(mvpView: OfferListView) {
            mvpView.showOfferList(list)
        }
    }

    inner class ShowScreenStateCommand: ViewCommand<OfferListView> {
        val screenState: ScreenState
        constructor(screenState: ScreenState): super("showScreenState", OneExecutionStateStrategy::class.java) {
            this.screenState = screenState
        }
        override fun apply(mvpView: OfferListView) {
            mvpView.showScreenState(screenState)
        }
    }

    inner class StartTrackingCommand: ViewCommand<OfferListView> {
        val orderId: String
        constructor(orderId: String): super("startTracking", OneExecutionStateStrategy::class.java) {
            this.orderId = orderId
        }
        override fun apply(mvpView: OfferListView) {
            mvpView.startTracking(orderId)
        }
    }
}
