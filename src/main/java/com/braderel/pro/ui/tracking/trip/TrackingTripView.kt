/*
 * Declares what the trip tracking screen can be told to show: the map setting, the worker, the
 * contact button, trip details, the address list and a route line. Every method is marked
 * @OneExecution, so a call made while no view is attached is delivered once when a view attaches.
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
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface TrackingTripView : MvpView{
    @OneExecution
    fun showMap(map: Int)

    @OneExecution
    fun showWorker(worker: Worker?)

    @OneExecution
    fun showContactButton(showContactUsButton: Boolean)

    @OneExecution
    fun showTripInfo(trip: Trip, clientInfo: ClientInfo, tariffName: String, optionList: List<TripOptionsItem>)

    /**
     * addressList and pointList describe the same points in two forms, and startPointId and
     * endPointId pick out the route's ends.
     */
    @OneExecution
    fun showAddressList(addressList: List<TripPoint>, pointList: List<Address>, startPointId: String, endPointId: String)

    @OneExecution
    fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>)
}
