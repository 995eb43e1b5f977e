/*
 * Stands between the presenter and its attached TrackingTripView instances, turning every call
 * into a command object. Each override follows the same steps. It builds the command and passes it
 * to viewCommands.beforeApply. If no view is attached it stops there. Otherwise it calls the same
 * method on every attached view and then calls afterApply. The inner command classes keep the
 * call's arguments so that apply can replay them on a view that attaches later. Each command names
 * OneExecutionStateStrategy, which governs how long it stays queued.
 */
package com.braderel.pro.ui.tracking.trip

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.RouteLinePoint
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.network.response.trip.ClientInfo
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.network.response.trip.Worker
import kotlin.Pair
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Implements the view interface itself, so the presenter's viewState calls land here first.
 */
class `TrackingTripView$$State` : MvpViewState<TrackingTripView>(), TrackingTripView{
    override fun showMap(map: Int) {
        val command = ShowMapCommand(map)
        // beforeApply must come before the view check so that the command is queued even when no
        // view is attached yet.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so under the one-execution strategy the command stays
        // pending until a view attaches and receives it.
        if(hasNotView()){
            return
        }

        // Several views can be attached at once, and each receives the same arguments.
        for (view in views){
            view.showMap(map)
        }
        // Runs only after every attached view has handled the call, letting the strategy drop the
        // command from the queue.
        viewCommands.afterApply(command)
    }

    /**
     * A null worker is forwarded as is, and the command stores that null for replay.
     */
    override fun showWorker(worker: Worker?) {
        val command = ShowWorkerCommand(worker)
        viewCommands.beforeApply(command)
        if(hasNotView()){
            return
        }
        for (view in views){
            view.showWorker(worker)
        }
        viewCommands.afterApply(command)
    }

    override fun showContactButton(showContactUsButton: Boolean) {
        val command = ShowContactButtonCommand(showContactUsButton)
        viewCommands.beforeApply(command)
        if(hasNotView()){
            return
        }
        for (view in views){
            view.showContactButton(showContactUsButton)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The trip, client info, tariff name and options travel together in one command, so a late
     * view gets all four at once.
     */
    override fun showTripInfo(trip: Trip, clientInfo: ClientInfo, tariffName: String, optionList: List<TripOptionsItem>) {
        val command = ShowTripInfoCommand(trip, clientInfo, tariffName, optionList)
        viewCommands.beforeApply(command)
        if(hasNotView()){
            return
        }
        for (view in views){
            view.showTripInfo(trip, clientInfo, tariffName, optionList)
        }
        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<TripPoint>, pointList: List<Address>, startPointId: String, endPointId: String) {
        val command = ShowAddressListCommand(addressList, pointList, startPointId, endPointId)
        viewCommands.beforeApply(command)
        if(hasNotView()){
            return
        }
        for (view in views){
            view.showAddressList(addressList, pointList, startPointId, endPointId)
        }
        viewCommands.afterApply(command)
    }


    /**
     * The route pairs route-line points with a LatLng list, and the command keeps the pair as one
     * value.
     */
    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) {
        val command = ShowRouteLineCommand(route)
        viewCommands.beforeApply(command)
        if(hasNotView()){
            return
        }
        for (view in views){
            view.showRouteLine(route)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The "showMap" tag labels the command in the queue, and apply replays the stored map value on
     * whichever view it is given.
     */
    inner class ShowMapCommand(val map: Int)
        : ViewCommand<TrackingTripView>("showMap", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showMap(map)
        }
    }

    inner class ShowWorkerCommand(val worker: Worker?)
        : ViewCommand<TrackingTripView>("showWorker", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showWorker(worker)
        }
    }

    inner class ShowContactButtonCommand(val showContactUsButton: Boolean)
        : ViewCommand<TrackingTripView>("showContactButton", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showContactButton(showContactUsButton)
        }
    }

    /**
     * The command keeps the same list references it was built with, so changes made to those lists
     * before replay would show up in the view.
     */
    inner class ShowTripInfoCommand(val trip: Trip, val clientInfo: ClientInfo, val tariffName: String, val optionList: List<TripOptionsItem>)
        : ViewCommand<TrackingTripView>("showTripInfo", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showTripInfo(trip, clientInfo, tariffName, optionList)
        }
    }

    inner class ShowAddressListCommand(val addressList: List<TripPoint>, val pointList: List<Address>, val startPointId: String, val endPointId: String)
        : ViewCommand<TrackingTripView>("showAddressList", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showAddressList(addressList, pointList, startPointId, endPointId)
        }
    }

    /**
     * This is the replay path for showRouteLine, applied to a view that attaches after the call.
     */
    inner class ShowRouteLineCommand(val route: Pair<List<RouteLinePoint>, List<LatLng>>)
        : ViewCommand<TrackingTripView>("showRouteLine", OneExecutionStateStrategy::class.java){
        override fun apply(mvpView: TrackingTripView) {
            mvpView.showRouteLine(route)
        }
    }
}
