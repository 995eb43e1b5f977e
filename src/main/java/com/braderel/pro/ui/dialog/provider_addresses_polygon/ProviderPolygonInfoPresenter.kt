/*
 * Loads a provider, its addresses and their delivery polygons, then decides whether a map point
 * falls inside a polygon of an address that serves the selected delivery type. prepareProviderInfo
 * must run first, since it fills provider, addressList and availableReceiveTypeList, and the
 * polygon checks read them. profile must be set through refreshProfile before requestReverse,
 * handleLocationMarker or getCity. Reverse geocoding turns a map point into an Address kept as
 * selectedAddress, with a GPS label used when no usable result comes back. Every result reaches
 * the view through viewState calls.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.geo.ReverseItem
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.polygon.PolygonUtils
import com.braderel.pro.util.polygon.Point as PolygonPoint
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class ProviderPolygonInfoPresenter(
    val context: Context,
    private val geoRepository: GeoRepository,
    private val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ProviderPolygonInfoView>() {
    /**
     * Lateinit, so reading it before refreshProfile throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    /**
     * Set only by prepareProviderInfo when the repository finds the provider; getProviderLogo
     * reads it.
     */
    lateinit var provider: Provider
    var screenState: Int = 0
    /**
     * Typed as IHasId, but every reader casts entries to ProviderAddress, so an entry of any other
     * type throws ClassCastException.
     */
    var addressList = mutableListOf<IHasId>()
    var selectedAddress: BaseAddress? = null
    var currentAddress: BaseAddress? = null
    /**
     * Matched against each address's parsed deliveryType list; the empty default matches only if a
     * parsed list contains an empty string.
     */
    var selectedDeliveryType: String = ""
    /**
     * Distinct union of the delivery types of all loaded addresses.
     */
    var availableReceiveTypeList = listOf<String>()

    fun prepareProviderInfo(providerId: String) {
        // Repository calls run on the IO dispatcher, and each viewState call switches to Main.
        presenterScope.launch(Dispatchers.IO) {

            // A missing provider closes the dialog: showProviderInfo gets a null provider.
            provider = shopRepository.getProvider(providerId) ?: run {
                withContext(Dispatchers.Main) { viewState.showProviderInfo(null, null) }
                return@launch
            }
            // Appends to the existing list without clearing it.
            addressList.addAll(shopRepository.getProviderAddressList(providerId))
            val deliveryTypeList = mutableListOf<String>()
            // Loads each address's polygons by addressId and unchecks it; for example, types [A,
            // B] and [A] give availableReceiveTypeList [A, B] after distinct.
            addressList.forEach {
                (it as ProviderAddress).run {
                    deliveryTypeList.addAll(CollectionHelper.convertStringToList(this.deliveryType))
                    polygons = shopRepository.getProviderAddressPolygonList(addressId)
                    isChecked = false
                }
            }
            availableReceiveTypeList = deliveryTypeList.distinct()
            withContext(Dispatchers.Main){
                viewState.showProviderInfo(provider, addressList)
            }
        }
    }

    /**
     * Clears only the checked flag on every loaded address; the list and its polygons stay.
     */
    fun resetSelectedPairList(){
        addressList.forEach{
            (it as ProviderAddress).isChecked = false
        }
    }

    fun requestReverse(latLng: LatLng) {
        val gpsAddress = context.getString(R.string.address_by_gps)
        // Asks for one result ("1") for the point, using the current profile.
        geoRepository.getReverseRequest(profile,latLng, "1", object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
            }

            override fun onSuccess(list: List<Any>) {
                var addressResult = Address()

                // Use the response only when every item is a reverse geocoding result
                val responseList = list.takeIf { list.all { it is ReverseItem } }

                if (responseList != null) {
                    if (list.isNotEmpty()) {
                        // Only the first item is used, and its type becomes the refinement tested
                        // below.
                        addressResult = reverseAddressToAddressMapper.responseToCached((list[0] as ReverseItem).address)
                        addressResult.refinement = (list[0] as ReverseItem).type
                    } else {
                        addressResult.isGps = true
                    }
                }
                // A GPS address gets the GPS text as label and street and an empty city; otherwise
                // an empty label gets that text unless refinement is "public_place".
                if (addressResult.isGps){
                    addressResult.label = gpsAddress
                    addressResult.street = gpsAddress
                    addressResult.city = ""
                }else if (addressResult.label.isEmpty() && addressResult.refinement != "public_place") {
                    addressResult.label = context.getString(R.string.address_by_gps)
                }
                addressResult.position = 0
                // Computed after label, street and position are set, so the hash covers their
                // final values.
                addressResult.hash = BusinessUtils.addressHashString(addressResult)
                selectedAddress = addressResult
                viewState.handleReverse()
            }

            // A failure still yields a selectable address: the GPS text plus the tapped
            // coordinates as strings, marked with useType "REVERSE", and the view is notified as
            // on success.
            override fun onError(throwable: Throwable) {
                throwable.printStackTrace()
                val address = Address().apply {
                    this.city = ""
                    this.label = gpsAddress
                    this.street = gpsAddress
                    this.lat = latLng.latitude.toString()
                    this.lon = latLng.longitude.toString()
                    this.useType = "REVERSE"
                    this.position = 0
                    this.hash = BusinessUtils.addressHashString(this)
                }
                selectedAddress = address
                viewState.handleReverse()
            }

            override fun onPostExecute() {
            }

        })

    }



    /**
     * Only Address targets are checked; any other Point returns false. The first address serving
     * selectedDeliveryType that has a polygon containing the target's location ends the search,
     * and the result is true.
     */
    fun checkIfAddressExistInPolygon(targetAddress: Point): Boolean {
        var deliveryTime: String? = null
        when (targetAddress) {
            is Address -> {
                for (it in addressList) {
                    (it as ProviderAddress).run {
                        if (CollectionHelper.convertStringToList(this.deliveryType).contains(selectedDeliveryType)) {
                            for (it in polygons){
                                if (PolygonUtils.isLocationExistInPolygon(
                                        point = PolygonPoint.fromLatLng(targetAddress.location),
                                        polygonCoordinatesPairs = it.polygon
                                    )
                                ) {
                                    // Records the matching address id; a non-null value means a
                                    // match was found.
                                    deliveryTime = this.addressId
                                    // Leaves the polygon loop; the check below then leaves the
                                    // address loop.
                                    break
                                }
                            }
                        }
                    }

                    if (deliveryTime != null) {
                        break
                    }
                }
            }
        }
        return deliveryTime != null
    }

    /**
     * Unlike the other checks, this ignores selectedDeliveryType and scans every address. It
     * returns the hour text with the first containing polygon's deliveryTime, or the courier
     * string when no polygon contains the location.
     */
    fun getProviderAddressDeliveryTimeText(location: LatLng): String {
        var text = context.getString(R.string.shop_type_courier)
        for (it in addressList) {
            (it as ProviderAddress).run {
                for (it in this.polygons){
                    if (PolygonUtils.isLocationExistInPolygon(
                            point = PolygonPoint.fromLatLng(location),
                            polygonCoordinatesPairs = it.polygon
                        )
                    ) {
                        text = context.getString(R.string.dialog_polygon_selection_marker_text_hour, it.deliveryTime.toString())
                        return text
                    }
                }
            }
        }
        return text
    }

    /**
     * Defaults to a fixed not-served message, longer when the profile is not authorized, and an
     * inactive marker. The first polygon in list order that contains the location and belongs to
     * an address serving selectedDeliveryType replaces the text with its delivery hours and
     * activates the marker.
     */
    fun handleLocationMarker(location: LatLng) {
        var markerText =
                if (profile.authorized) "На данный адрес доставки пока нет" else "На данный адрес доставки пока нет,\nзарегистрируйтесь и мы сообщим как только\nначнем."
        var isMarkerActive = false

        run loop@{
            addressList.forEach { it ->
                (it as ProviderAddress).run {
                    if (CollectionHelper.convertStringToList(this.deliveryType).contains(selectedDeliveryType)) {
                        for (el in polygons) {
                                if (PolygonUtils.isLocationExistInPolygon(
                                        point = PolygonPoint.fromLatLng(location),
                                        polygonCoordinatesPairs = el.polygon
                                    )
                                ) {
                                    markerText = context.getString(
                                        R.string.dialog_polygon_selection_marker_text_hour,
                                        el.deliveryTime.toString()
                                    )
                                    isMarkerActive = true
                                    // Leaves the labeled run, ending the forEach at the first hit
                                    // so later polygons cannot overwrite the text.
                                    return@loop
                                }
                        }
                    }
                }

            }
        }
        // The text is sent before the state in both outcomes.
        viewState.showMarkerText(markerText)
        viewState.showMarkerState(isMarkerActive)
    }

    fun refreshProfile(){
        profile = profileRepository.getProfile()
    }

    /**
     * Requires prepareProviderInfo to have found a provider.
     */
    fun getProviderLogo() = provider.logo

    fun getCity(): City? {
        // Requires profile to be set; the returned city may be null.
        return tenantRepository.getCity(profile.cityId)
    }

    fun getWorkingHours(address: ProviderAddress): Pair<String,String>{
        return shopRepository.getWorkingHours(address)
    }

    fun getProviderAddress(addressId: String): ProviderAddress {
        // Throws NullPointerException when the repository has no address for this id.
        return shopRepository.getProviderAddress(addressId)!!
    }
}
