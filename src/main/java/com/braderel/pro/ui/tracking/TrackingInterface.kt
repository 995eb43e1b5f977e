/*
 * Declares the tracking screen's callbacks. Contact, cancel and current-location handling must be
 * implemented. The chat, offer, trip, cart, map, order and rejection hooks default to doing
 * nothing.
 */
package com.braderel.pro.ui.tracking

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.trip.TripInfoResult

interface TrackingInterface {
    fun onContactUsSelected()
    fun onCancelSelected()
    fun showCurrentLocation(location: LatLng)

    fun showChatDialog() { }
    fun showOfferList() { }
    fun showTripInfo(tripInfoResult: TripInfoResult) { }
    /**
     * Costs and the tariff arrive as ready-made strings.
     */
    fun showCartData(
        cartCost: String,
        cartList: MutableList<CartItem>,
        tariffName: String,
        deliveryCost: String,
        deliveryType: String,
        summaryCost: String
    ) { }
    fun clearMap() { }
    fun showOrderInfo(orderInfo: OrderInfo) { }
    fun showTripIsRejected() { }
}
