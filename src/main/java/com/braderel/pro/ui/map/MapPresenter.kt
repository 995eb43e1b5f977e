/*
 * Runs the map screen where the user picks one address for an order. init loads the profile, the
 * order and the city on the IO dispatcher, then asks the view to show the map. requestReverse
 * turns a map point into an Address through reverse geocoding, falling back to a GPS-labelled
 * address at that point when the response is empty or the request fails. prepareAddress stores the
 * result as targetAddress, shows it, and, when a providerId is set, checks it against the delivery
 * polygons that prepareProviderInfo loaded. saveAddress writes targetAddress into the order's
 * address list.
 */
package com.braderel.pro.ui.map

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.geo.ReverseItem
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.polygon.Point
import com.braderel.pro.util.polygon.PolygonUtils
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The IO and UI dispatchers default to Dispatchers.IO and Dispatchers.Main and can be passed in
 * through the constructor.
 */
class MapPresenter(
    private val context: Context,
    private val geoRepository: GeoRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<MapView>() {

    private var order: Order? = null
    private var profile: Profile? = null
    private var provider: Provider? = null

    /**
     * This is the slot in the order's address list that this screen edits: prepareAddress copies
     * it into position, and saveAddress replaces or appends at it.
     */
    var index: Int = 0
    var orderId: Long = 0
    var providerId: String? = null

    var city: City? = null

    /**
     * prepareProviderInfo fills this list, and handleLocationMarker casts every element to
     * ProviderAddress.
     */
    var providerAddressList = mutableListOf<IHasId>()

    /**
     * This placeholder stays in place until prepareAddress replaces it, and saveAddress stores
     * whatever is held here at that moment.
     */
    var targetAddress: Address = Address(
        isEmpty = true,
        useType = "FAKE",
        label = context.getString(R.string.locating)
    )

    fun init(index: Int, orderId: Long, providerId: String?){
        // All fields are stored before showMap is called. requestReverse dereferences profile with
        // !!, so it needs this coroutine to have finished first.
        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            this@MapPresenter.index = index
            this@MapPresenter.profile = profile
            this@MapPresenter.orderId = orderId
            this@MapPresenter.providerId = providerId
            this@MapPresenter.order = orderRepository.getOrder(orderId)
            this@MapPresenter.city = tenantRepository.getCity(profile.cityId)

            withContext(UI) { viewState.showMap(profile.map) }
        }
    }

    fun prepareProviderInfo(){
        presenterScope.launch(IO) {
            // This does nothing when providerId is null or no provider is found, and
            // providerAddressList then keeps its earlier contents.
            providerId?.let { providerId ->
                val provider = shopRepository.getProvider(providerId)

                if(provider == null) return@launch
                this@MapPresenter.provider = provider

                providerAddressList = shopRepository.getProviderAddressList(providerId).toMutableList()

                withContext(UI) { viewState.showProviderInfo(provider, providerAddressList, "delivery") }
            }
        }
    }

    fun requestReverse(latLng: LatLng){
        val gpsAddress = context.getString(R.string.address_by_gps)

        geoRepository.getReverseRequest(
            profile!!,
            latLng,
            "1",
            object : RequestCallbackListener {

                override fun onPreExecute(compositeDisposable: Disposable) {}

                override fun onSuccess(response: List<*>) {
                    var address: Address = Address()

                    // Only use the response when every item is a ReverseItem
                    @Suppress("UNCHECKED_CAST")
                    val data = if(response.all { it is ReverseItem }) response as List<ReverseItem> else null

                    // If any item is not a ReverseItem, data is null and address stays a default
                    // Address(). Otherwise the first item supplies the address, and an empty list
                    // marks it as GPS.
                    data?.let { list ->
                        if(response.isNotEmpty()) {
                            address = reverseAddressToAddressMapper.responseToCached(list[0].address)
                            address.refinement =  list[0].type
                        } else {
                            address.isGps = true
                        }
                    }

                    if(address.isGps) {
                        address.city = ""
                        address.label = gpsAddress
                        address.street = gpsAddress

                        // Coordinates are taken from the tapped point only for an empty response.
                        // A mapped address keeps the coordinates the mapper gave it.
                        if(response.isEmpty()) {
                            address.lat = latLng.latitude.toString()
                            address.lon = latLng.longitude.toString()
                        }
                    } else {
                        // A geocoded result with an empty label gets the GPS text, unless its
                        // refinement is "public_place".
                        if(address.label.isEmpty() && address.refinement != "public_place") {
                            address.label = context.getString(R.string.address_by_gps)
                        }
                    }

                    address.hash = BusinessUtils.addressHashString(address)

                    prepareAddress(address, false)
                }

                // Any failure produces the same fallback as an empty response: a GPS-labelled
                // address at the tapped coordinates.
                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    val address: Address = Address()
                    address.city = ""
                    address.label = gpsAddress
                    address.street = gpsAddress
                    address.isGps = true
                    address.lat = latLng.latitude.toString()
                    address.lon = latLng.longitude.toString()
                    prepareAddress(address, false)
                }

                override fun onPostExecute() {}
            }
        )
    }

    private fun handleLocationMarker(location: LatLng){
        // This default text stays when no provider address lists "delivery" among its delivery
        // types.
        var text = "На данный адрес доставки пока нет"

        var markerSelected = false

        // Suppose there are two delivery addresses. The first has no polygons, so text becomes the
        // not-in-zone message. If the second has a polygon that holds the location, text becomes
        // the hour message and the search stops.
        for(item in providerAddressList) {
            val providerAddress = item as ProviderAddress
            if(CollectionHelper.convertStringToList(providerAddress.deliveryType).toMutableList().contains("delivery")){
                if(providerAddress.polygons.isEmpty()) {
                    text = context.getString(R.string.address_is_not_in_delivery_zone)
                } else {
                    val polygonList = providerAddress.polygons

                    for(p in polygonList){
                        // The first polygon that contains the location wins, and its deliveryTime
                        // is formatted into the marker text.
                        if(PolygonUtils.isLocationExistInPolygon(Point.fromLatLng(location), p.polygon)){
                            text = context.getString(R.string.dialog_polygon_selection_marker_text_hour, p.deliveryTime.toString())
                            markerSelected = true
                            break
                        }
                    }

                    // This stops the outer loop too, so a later address cannot overwrite a matched
                    // result.
                    if(markerSelected) break
                }
            }
        }

        viewState.showMarkerText(text)
        viewState.showMarkerState(markerSelected)
    }

    fun prepareAddress(address: Address, isFake: Boolean){
        address.orderId = orderId
        address.position = index
        // isFake only chooses between the "FAKE" and "REVERSE" use types.
        address.useType = if(isFake) "FAKE" else "REVERSE"
        // The hash is computed after orderId, position and useType are set, so it reflects the
        // values stored on the address.
        address.hash = BusinessUtils.addressHashString(address)

        this.targetAddress = address

        viewState.showAddress(address)

        // The delivery-zone check runs only for a non-empty address on a screen opened with a
        // provider.
        if(!address.isAddressEmpty() && providerId != null) {
            handleLocationMarker(address.location)
        }
    }

    fun saveAddress(){
        presenterScope.launch(IO) {
            val orderAddresses = orderRepository.getAddressesAsync(orderId).toMutableList()

            // If the order has 2 addresses, index 1 replaces the second one. Index 2, or index 5,
            // appends at position 2.
            if(index < orderAddresses.size) {
                orderAddresses[index] = targetAddress
            } else {
                orderAddresses.add(targetAddress)
            }

            orderRepository.updateAddressList(orderAddresses, orderId)

            // On a provider screen, saving also sets the order's delivery type to "delivery".
            providerId?.let {
                orderRepository.setOrderDeliveryType(orderId, "delivery")
            }

            withContext(UI) { viewState.onAddressSaved(orderId, targetAddress) }
        }
    }
}
