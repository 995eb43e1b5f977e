package com.braderel.pro.ui.main.provider

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.geo.ReverseItem
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.business.BusinessUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

// Reverse geocoding of a map position, checks on the city of an address,
// and the availability of cart remainders.
class MainProviderPresenter : MvpPresenter<MainProviderView>() {

    private lateinit var context: Context

    private lateinit var profileRepository: ProfileRepository

    private lateinit var shopRepository: ShopRepository

    private lateinit var geoRepository: GeoRepository

    private lateinit var tenantRepository: TenantRepository

    private lateinit var reverseAddressToAddressMapper: ReverseAddressToAddressMapper

    private lateinit var detectCity: DetectCity

    private var currentCity: City? = null

    fun requestReverse(
        latLng: LatLng,
        isGpsAddress: Boolean,
        shouldHandleReceivedAddress: Boolean
    ) {
        // The map moves at once, before the geocoding answer arrives.
        viewState.showCurrentLocation(latLng)

        val profile = getProfile()

        geoRepository.getReverseRequest(
            profile,
            latLng,
            "1",
            object : RequestCallbackListener {
                override fun onPostExecute() {
                }

                override fun onPreExecute(d: Disposable) {
                }

                // On failure the current address and view are left alone. Nothing happens at all
                // when the profile's city is not found.
                override fun onError(t: Throwable) {
                    t.printStackTrace()
                    // fall back to the profile's city
                    val city = tenantRepository.getCity(profile.cityId)

                    if (city != null) {
                        val model = Address()
                        model.lat = city.lat.toString()
                        model.lon = city.lon.toString()
                        model.label = city.cityName
                        model.position = 0
                        model.orderId = getOrder().id
                        model.useType = "REVERSE"
                        model.hash = BusinessUtils.addressHashString(model)

                        if (shouldHandleReceivedAddress)
                            handleSelectedAddress(
                                model,
                                getOrder().providerAddressId,
                                true
                            )
                    }
                }

                override fun onSuccess(list: List<Any>) {
                    var address = Address()
                    // only handle the result when every element is a ReverseItem
                    list.takeIf { it.all { item -> item is ReverseItem } }?.let {
                        if (list.isNotEmpty()) {
                            address =
                                reverseAddressToAddressMapper.responseToCached((it[0] as ReverseItem).address)
                            address.refinement = (it[0] as ReverseItem).type
                        } else {
                            // No geocoder hit: the isGps flag makes the step below fill in the
                            // profile city's coordinates and name.
                            address.isGps = true
                        }
                    }

                    if (address.isGps) {
                        tenantRepository.getCity(profile.cityId)?.let {
                            address.lat = it.lat.toString()
                            address.lon = it.lon.toString()
                            address.label = it.cityName
                        }
                    } else if (address.label.orEmpty().isEmpty()) {
                        address.label = context.getString(R.string.address_by_gps)
                    }

                    address.position = 0
                    address.orderId = getOrder().id
                    address.useType = "REVERSE"
                    // The hash is taken from the filled-in model, so it is set after every other
                    // field.
                    address.hash = BusinessUtils.addressHashString(address)

                    if (isGpsAddress) {
                        // The view only gets the address when none was current yet. The current
                        // address is replaced either way.
                        if (getCurrentAddress() == null)
                            viewState.showAddress(address, null, true)
                        setCurrentAddress(address)
                    }

                    if (shouldHandleReceivedAddress)
                        handleSelectedAddress(address, getOrder().providerAddressId, true)
                }
            })
    }

    fun checkIfAddressInDifferentCity(latLng: LatLng): Boolean {
        // A point outside every city gives null, which counts as different from any non-null
        // currentCity.
        return detectCity.getCity(latLng.latitude, latLng.longitude) != currentCity
    }

    private fun checkIfAddressIsOnCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    fun getCurrentCity(): City? {
        return tenantRepository.getCity(profileRepository.profile.cityId)
    }

    fun getCityList(): List<ScreenCity> {
        return tenantRepository.appConfiguration.cityList
    }

    /**
     * A null addressId counts as available and an empty cart does not. A product with no remainder
     * record passes the check. Quantity 3 against a count of 2 fails the whole cart.
     */
    fun checkRemaindersAvailable(addressId: String?): Boolean {
        addressId?.let {
            var allAvailable = true

            val list = shopRepository.getCartList(getOrder().tariffId)

            if (list.isEmpty())
                return false

            for (item in list) {

                val remainders = shopRepository.getProductRemainders(item.productId, addressId, item.typeId)

                if (remainders != null) {
                    if (item.quantity > remainders.count) allAvailable = false
                }
            }

            if (allAvailable.not()) {
                return false
            }

        }

        return true
    }
}
