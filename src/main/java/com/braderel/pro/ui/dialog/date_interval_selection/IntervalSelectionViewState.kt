/*
 * Moxy view state for IntervalSelectionView. Each method wraps its call in an AddToEndSingle
 * command, forwards it to every attached view, and keeps the command so views that attach later
 * get the latest call.
 */
package com.braderel.pro.ui.dialog.date_interval_selection

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.OrderTimeInterval

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

/**
 * Presenters call this class instead of the view, so calls made while detached are not lost.
 */
class `IntervalSelectionView$$State`: MvpViewState<IntervalSelectionView>(), IntervalSelectionView {
    /**
     * Each show method follows the same order: queue the command, return early when no view is
     * attached, otherwise call every view and then afterApply.
     */
    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)

        // With no view attached the command stays queued and is replayed on the next attach.
        if (hasNotView()) return

        for (view in views) {
            view.showProfile(profile)
        }

        viewCommands.afterApply(command)
    }

    /**
     * A newer interval list replaces the queued one.
     */
    override fun showIntervalList(intervalList: List<OrderTimeInterval>) {
        val command = ShowIntervalListCommand(intervalList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showIntervalList(intervalList)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Only the latest flag is kept, so a true followed by a false leaves just false to replay.
     */
    override fun showLoadingState(loading: Boolean) {
        val command = ShowLoadingStateCommand(loading)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showLoadingState(loading)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The command's name and strategy class tell Moxy which earlier commands this one replaces.
     */
    inner class ShowProfileCommand(val profile: Profile) : ViewCommand<IntervalSelectionView>(
        "showProfile",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: IntervalSelectionView) {
            mvpView.showProfile(profile)
        }
    }

    /**
     * Holds the list by reference until it is replaced.
     */
    inner class ShowIntervalListCommand(val intervalList: List<OrderTimeInterval>) : ViewCommand<IntervalSelectionView>(
        "showIntervalList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: IntervalSelectionView) {
            mvpView.showIntervalList(intervalList)
        }
    }

    /**
     * The flag is captured at creation, so replay shows the value as it was at the time of the
     * call.
     */
    inner class ShowLoadingStateCommand(val loading: Boolean) : ViewCommand<IntervalSelectionView>(
        "showLoadingState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: IntervalSelectionView) {
            mvpView.showLoadingState(loading)
        }
    }
}
