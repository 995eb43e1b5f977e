/*
 * Declares the commands a presenter sends to the main taxi screen. They cover the order, tariffs,
 * addresses, map markers, route, cars and screen state. A view implements these calls, and the
 * presenter reaches it through MainView$$State, which records each call as a command before
 * forwarding it. Every method carries @OneExecution, so a call made while no view is attached is
 * kept and delivered once when a view attaches, and never again after that.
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
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface MainView : MvpView {

    @OneExecution
    fun init()

    @OneExecution
    fun showConfirmDialog(show: Boolean)

    @OneExecution
    fun allowReverseRequest(allow: Boolean)

    @OneExecution
    fun showProfile(profile: Profile?)

    @OneExecution
    fun showOrder(order: Order)

    @OneExecution
    fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean)

    @OneExecution
    fun showTariff(tariff: Tariff?, performRequests: Boolean)

    @OneExecution
    fun showTariffList(tariffList: List<Tariff>)

    @OneExecution
    fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>)

    @OneExecution
    fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean)

    @OneExecution
    fun showFirstStepContent(content: List<IHasId>)

    @OneExecution
    fun updateAddressBlock(addressList: List<Address>)

    @OneExecution
    fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean)

    @OneExecution
    fun restartMap(map: Int)

    @OneExecution
    fun showOrderCreationWarning()

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)

    @OneExecution
    fun prepareCarsRequest()

    @OneExecution
    fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>)

    @OneExecution
    fun showRouteLine(routeList: List<LatLng>)

    @OneExecution
    fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double)

    @OneExecution
    fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String,
        orderStatus: String,
        offeredPrice: String?
    )

    /**
     * The out projection accepts a MutableList of any OnMapAttachable subtype, but it lets the
     * view only read elements, not add them.
     */
    @OneExecution
    fun showCarList(carList: MutableList<out OnMapAttachable>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showCarsDuration(durationList: List<Int>)

    @OneExecution
    fun showCurrentLocation()

    @OneExecution
    fun checkMapController(map: Int)
}
