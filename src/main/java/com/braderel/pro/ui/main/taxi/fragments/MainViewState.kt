/*
 * Implements MainView on the presenter side. Each method wraps its arguments in a command and
 * hands it to the Moxy command queue, then calls every attached view and reports the command as
 * applied. Every command uses OneExecutionStateStrategy, under which beforeApply queues the
 * command and afterApply removes it. A call made with no view attached returns right after
 * beforeApply, so its command stays queued, and Moxy later replays it through the command's apply.
 * Each method's direct call and its command's apply must pass the same arguments in the same
 * order: the first serves live views and the second serves replay.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import kotlin.Pair
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Serves both as the MainView the presenter calls and, through MvpViewState, as the holder of the
 * attached views and the viewCommands queue.
 */
class `MainView$$State` : MvpViewState<MainView>(), MainView {

    /**
     * Every method below repeats these four steps. Queuing comes before the view check so that a
     * call made with no view attached is not lost.
     */
    override fun init() {
        val command: ViewCommand<MainView> = InitCommand()
        // Adds the command to the queue, where it stays until afterApply runs.
        viewCommands.beforeApply(command)

        // Returning here skips afterApply, which leaves the command queued for the next view that
        // attaches.
        if (hasNotView()) {
            return
        }

        // Attached views get the call directly, not through command.apply, so with two views
        // attached each runs init once.
        for (view in views) {
            view.init()
        }

        // Removes the command from the queue, so a view that attaches later does not get this
        // init.
        viewCommands.afterApply(command)
    }

    /**
     * A new instance is made per call, so several init calls made while detached queue as separate
     * commands, and each is replayed once.
     */
    inner class InitCommand : ViewCommand<MainView>("init", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.init()
        }
    }

    override fun showConfirmDialog(show: Boolean) {
        val command: ViewCommand<MainView> = ShowConfirmDialogCommand(show)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showConfirmDialog(show)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Stores the flag, so replay shows or hides the dialog with the value from call time, even if
     * the presenter's state has since changed.
     */
    inner class ShowConfirmDialogCommand(val show: Boolean) : ViewCommand<MainView>("showConfirmDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showConfirmDialog(show)
        }
    }

    override fun allowReverseRequest(allow: Boolean) {
        val command: ViewCommand<MainView> = AllowReverseRequestCommand(allow)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.allowReverseRequest(allow)
        }

        viewCommands.afterApply(command)
    }

    inner class AllowReverseRequestCommand(val allow: Boolean) : ViewCommand<MainView>("allowReverseRequest", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.allowReverseRequest(allow)
        }
    }

    /**
     * A null profile is queued and forwarded as is, because this class checks no argument for
     * null.
     */
    override fun showProfile(profile: Profile?) {
        val command: ViewCommand<MainView> = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showProfile(profile)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowProfileCommand(val profile: Profile?) : ViewCommand<MainView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showProfile(profile)
        }
    }

    /**
     * The command holds this Order by reference until it is applied, so if that object changes
     * before replay, the view receives the changed object.
     */
    override fun showOrder(order: Order) {
        val command: ViewCommand<MainView> = ShowOrderCommand(order)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOrder(order)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowOrderCommand(val order: Order) : ViewCommand<MainView>("showOrder", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showOrder(order)
        }
    }

    /**
     * Both parameters are Boolean, so swapping them here or in the command still compiles. Keep
     * allowed first and hasSelectedOptions second in both places.
     */
    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        val command: ViewCommand<MainView> = ShowTariffOptionsAllowedCommand(allowed, hasSelectedOptions)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTariffOptionsAllowed(allowed, hasSelectedOptions)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowTariffOptionsAllowedCommand(val allowed: Boolean, val hasSelectedOptions: Boolean) :
        ViewCommand<MainView>("showTariffOptionsAllowed", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showTariffOptionsAllowed(allowed, hasSelectedOptions)
        }
    }

    /**
     * The tariff may be null. performRequests is passed through unchanged and is only interpreted
     * by the view.
     */
    override fun showTariff(tariff: Tariff?, performRequests: Boolean) {
        val command: ViewCommand<MainView> = ShowTariffCommand(tariff, performRequests)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTariff(tariff, performRequests)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowTariffCommand(val tariff: Tariff?, val performRequests: Boolean) :
        ViewCommand<MainView>("showTariff", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showTariff(tariff, performRequests)
        }
    }

    override fun showTariffList(tariffList: List<Tariff>) {
        val command: ViewCommand<MainView> = ShowTariffListCommand(tariffList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTariffList(tariffList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowTariffListCommand(val tariffList: List<Tariff>) :
        ViewCommand<MainView>("showTariffList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showTariffList(tariffList)
        }
    }

    /**
     * The list of pairs is passed through unchanged, and nothing here reads either part of a pair.
     */
    override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) {
        val command: ViewCommand<MainView> = ShowTariffGroupListCommand(tariffGroupList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showTariffGroupList(tariffGroupList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowTariffGroupListCommand(val tariffGroupList: List<Pair<Boolean, TariffGroup>>) :
        ViewCommand<MainView>("showTariffGroupList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showTariffGroupList(tariffGroupList)
        }
    }

    /**
     * If this is called twice while detached, both commands are queued and replayed in call order,
     * so the view gets the older list first and the newer one last.
     */
    override fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean) {
        val command: ViewCommand<MainView> = ShowAddressListCommand(addressList, isShouldCostRequest)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showAddressList(addressList, isShouldCostRequest)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAddressListCommand(val addressList: List<Address>, val isShouldCostRequest: Boolean) :
        ViewCommand<MainView>("showAddressList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showAddressList(addressList, isShouldCostRequest)
        }
    }

    override fun showFirstStepContent(content: List<IHasId>) {
        val command: ViewCommand<MainView> = ShowFirstStepContentCommand(content)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showFirstStepContent(content)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowFirstStepContentCommand(val content: List<IHasId>) :
        ViewCommand<MainView>("showFirstStepContent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showFirstStepContent(content)
        }
    }

    override fun updateAddressBlock(addressList: List<Address>) {
        val command: ViewCommand<MainView> = UpdateAddressBlockCommand(addressList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.updateAddressBlock(addressList)
        }

        viewCommands.afterApply(command)
    }

    inner class UpdateAddressBlockCommand(val addressList: List<Address>) :
        ViewCommand<MainView>("updateAddressBlock", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.updateAddressBlock(addressList)
        }
    }

    /**
     * These are two Booleans, so the same swap risk applies: processing stays first and
     * shouldStartTracking second, in this call and in the command.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        val command: ViewCommand<MainView> = InitCheckingOrderInfoCommand(processing, shouldStartTracking)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.initCheckingOrderInfo(processing, shouldStartTracking)
        }

        viewCommands.afterApply(command)
    }

    inner class InitCheckingOrderInfoCommand(val processing: Boolean, val shouldStartTracking: Boolean) :
        ViewCommand<MainView>("initCheckingOrderInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.initCheckingOrderInfo(processing, shouldStartTracking)
        }
    }

    /**
     * The Int is forwarded untouched, and this class gives it no meaning.
     */
    override fun restartMap(map: Int) {
        val command: ViewCommand<MainView> = RestartMapCommand(map)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.restartMap(map)
        }

        viewCommands.afterApply(command)
    }

    inner class RestartMapCommand(val map: Int) : ViewCommand<MainView>("restartMap", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.restartMap(map)
        }
    }

    override fun showOrderCreationWarning() {
        val command: ViewCommand<MainView> = ShowOrderCreationWarningCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOrderCreationWarning()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowOrderCreationWarningCommand :
        ViewCommand<MainView>("showOrderCreationWarning", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showOrderCreationWarning()
        }
    }

    /**
     * The queued command keeps a reference to the listener. A listener passed while detached stays
     * reachable until a view attaches and the command is removed.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        val command: ViewCommand<MainView> = ShowNetworkErrorDialogCommand(listener)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNetworkErrorDialog(listener)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowNetworkErrorDialogCommand(val listener: RequestStatusListener) :
        ViewCommand<MainView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showNetworkErrorDialog(listener)
        }
    }

    /**
     * The command carries no data, yet a call made while detached still queues and later reaches
     * the view once for each call.
     */
    override fun prepareCarsRequest() {
        val command: ViewCommand<MainView> = PrepareCarsRequestCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.prepareCarsRequest()
        }

        viewCommands.afterApply(command)
    }

    inner class PrepareCarsRequestCommand :
        ViewCommand<MainView>("prepareCarsRequest", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.prepareCarsRequest()
        }
    }

    /**
     * The nested pair is stored whole in the command, and none of its parts is read here.
     */
    override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) {
        val command: ViewCommand<MainView> = ShowMarkerCommand(marker)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showMarker(marker)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowMarkerCommand(val marker: Pair<Boolean, Pair<Boolean, String>>) :
        ViewCommand<MainView>("showMarker", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showMarker(marker)
        }
    }

    override fun showRouteLine(routeList: List<LatLng>) {
        val command: ViewCommand<MainView> = ShowRouteLineCommand(routeList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showRouteLine(routeList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowRouteLineCommand(val routeList: List<LatLng>) :
        ViewCommand<MainView>("showRouteLine", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showRouteLine(routeList)
        }
    }

    /**
     * Time and distance are both Double, so only reading the code can confirm their order. The
     * constructor and apply must keep time first.
     */
    override fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double) {
        val command: ViewCommand<MainView> = ShowOrderSummaryDataCommand(summaryTime, summaryDistance)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOrderSummaryData(summaryTime, summaryDistance)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowOrderSummaryDataCommand(val summaryTime: Double, val summaryDistance: Double) :
        ViewCommand<MainView>("showOrderSummaryData", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showOrderSummaryData(summaryTime, summaryDistance)
        }
    }

    override fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String,
        orderStatus: String,
        offeredPrice: String?
    ) {
        // Four of the five arguments are String, so reordering them between this call, the
        // constructor and apply compiles but delivers wrong values. offeredPrice is the only
        // nullable argument.
        val command: ViewCommand<MainView> = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        }

        viewCommands.afterApply(command)
    }

    inner class StartTrackingCommand(
        val orderId: String,
        val orderNumber: String,
        val orderType: String,
        val orderStatus: String,
        val offeredPrice: String?
    ) : ViewCommand<MainView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        }
    }

    /**
     * The mutable list is stored as passed, with no copy made here. Changes the caller makes
     * before replay are what the view receives.
     */
    override fun showCarList(carList: MutableList<out OnMapAttachable>) {
        val command: ViewCommand<MainView> = ShowCarListCommand(carList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showCarList(carList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowCarListCommand(val carList: MutableList<out OnMapAttachable>) :
        ViewCommand<MainView>("showCarList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showCarList(carList)
        }
    }

    /**
     * A screen state queued while detached is replayed with the other queued commands, in the
     * order the calls were made.
     */
    override fun showScreenState(screenState: ScreenState) {
        val command: ViewCommand<MainView> = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<MainView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showScreenState(screenState)
        }
    }

    /**
     * An empty list is forwarded like any other, and this class checks neither size nor values.
     */
    override fun showCarsDuration(durationList: List<Int>) {
        val command: ViewCommand<MainView> = ShowCarsDurationCommand(durationList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showCarsDuration(durationList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowCarsDurationCommand(val durationList: List<Int>) :
        ViewCommand<MainView>("showCarsDuration", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showCarsDuration(durationList)
        }
    }

    /**
     * A call made while detached is replayed when a view attaches, so the view acts on it at that
     * point, not at call time.
     */
    override fun showCurrentLocation() {
        val command: ViewCommand<MainView> = ShowCurrentLocationCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showCurrentLocation()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowCurrentLocationCommand :
        ViewCommand<MainView>("showCurrentLocation", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            mvpView.showCurrentLocation()
        }
    }

    /**
     * This takes the same Int parameter type as restartMap but has its own command class and tag,
     * so the two are queued and replayed independently.
     */
    override fun checkMapController(map: Int) {
        val command: ViewCommand<MainView> = CheckMapControllerCommand(map)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.checkMapController(map)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Like every command class here, it records only the arguments. Its apply is what Moxy calls
     * when it replays a queued command to a newly attached view.
     */
    inner class CheckMapControllerCommand(val map: Int) :
        ViewCommand<MainView>("checkMapController", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: MainView) {
            // This must pass the same value as the live call in checkMapController, so that
            // replayed and live delivery match.
            mvpView.checkMapController(map)
        }
    }
}
