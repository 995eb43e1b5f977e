/*
 * Declares the operations a map screen offers whatever engine draws it: camera moves, address,
 * car, provider and warning markers, routes, tracking anchors and offsets.
 * MapFactory.getFragmentMap returns one of these, backed by a Google or Yandex map fragment.
 */
package com.braderel.pro.ui.other.maps

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress

interface MapController {

    fun moveToAddress(address: Address, needReverse: Boolean, withAnimation: Boolean, withProviderMarkerAnimation: Boolean)
    fun setGesturesEnabled(enabled: Boolean)
    fun onUpdatePoints(needAddressReverse: Boolean)
    fun setOrder(newOrder: Order)
    fun setAddressList(addressList: List<Address>)
    fun showMapObjects(list: List<OnMapAttachable>)
    /**
     * A null list is allowed, so callers can pass a route that may be absent.
     */
    fun showRoute(coordinates: List<LatLng>?)
    fun setCarTime(minutes: Int)
    fun showCarsDuration(minutesList: List<Int>)
    /**
     * The car argument is nullable.
     */
    fun showCarInOrder(car: Car?)
    fun setProfile(profile: Profile)
    /**
     * When zoom is omitted, callers get 17.5.
     */
    fun moveCameraToPoint(latLngPoint: LatLng, addressReverse: Boolean, needProviderMarkerAnimate: Boolean, withXOffset: Boolean, zoom: Float = 17.5f)
    fun updateTrackingAnchor()
    fun setOffset(offset: Int)
    /**
     * Unless a caller asks for it, needDrawMarker is false.
     */
    fun showCurrentLocation(currentLatLng: LatLng, isPointFromUserInput: Boolean, moveProviderCamera: Boolean, changeAnchor: Boolean, needDrawMarker: Boolean = false)
    fun setCurrentLocation(location: LatLng)
    /**
     * Returns null when the implementation has no marker position to give.
     */
    fun getMarkerLocation(): LatLng?
    fun clearPointsMarkers()
    fun setShowCurrentLocation(showCurrentLocation: Boolean)
    fun onUpdateTenantCity()
    fun setAutoEnableReverseFlag(value: Boolean)
    /**
     * When showingReceiveTypeAddresses is omitted, it is null.
     */
    fun clearAndPrepareProviderMarkerList(provider: Provider, addressList: List<ProviderAddress>, selectedAddressId: String, showingReceiveTypeAddresses: List<String>? = null)
    fun resetWarningMarkerList()
    fun animateCameraByAddressList()
    fun checkIfAddressContainCurrentCity(point: Point)
    fun setMovedWithReverse(value: Boolean)
    /**
     * Unless a caller sets it, isNewProvider is false.
     */
    fun drawProviderAddress(provider: Provider, pointList: List<ProviderAddress>, selectedId: String, isNewProvider: Boolean = false)
    fun clear()
    fun drawMarkerForm(latLng: LatLng, text: String, providerType: Int)
}
