/*
 * Declares the operations a presenter can request from the taxi-tracking screen. They cover
 * calling a contact, order and car details, the route and address list, button visibility, status
 * text and error dialogs. Every method is marked @OneExecution, so each call reaches the screen
 * once and is not replayed on later reattaches.
 */
package com.braderel.pro.ui.tracking.taxi

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.CarData
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

/**
 * Extending MvpView lets Moxy place a view state between presenter and screen, so calls made while
 * the screen is detached can still be delivered.
 */
interface TrackingTaxiView : MvpView {
    @OneExecution
    fun startCall(contact: CityContact)
    @OneExecution
    fun showCallDialog(typeList: List<CityContact>)
    @OneExecution
    fun showOrder(
        order: Order,
        carData: CarData?,
        predvPrice: String?,
        realtimePrice: String?
    )

    @OneExecution
    fun showAdditionalInfo()
    @OneExecution
    fun showHeaderNotifyText(isShow: Boolean)
    @OneExecution
    fun showSnackbar(text: String)
    @OneExecution
    fun showCar(car: Car?)
    @OneExecution
    fun showCarTime(time: Int)
    @OneExecution
    fun showContactButton(showContactUsButton: Boolean)
    @OneExecution
    fun showRouteLine(route: List<LatLng>)
    @OneExecution
    fun showAddressList(addressList: List<Address>, withShowRipple: Boolean)
    @OneExecution
    fun showChatButton(show: Boolean)
    @OneExecution
    fun showRejectButton(show: Boolean)
    @OneExecution
    fun showOrderStatus(status: String)
    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)
    @OneExecution
    fun showMap(map: Int, order: Order)
    @OneExecution
    fun showOfferList()
    @OneExecution
    fun updateOrderRequest(order: Order, addressList: List<Address>)
}
