/*
 * Drives the trip search screen. init stores the trip type and the profile, gives the view the
 * profile and its city name, then loads the list; requestTripList can be called again later to
 * reload. Results are mapped to Trip and shown before the success state, with the loading and
 * error states around the request. A selected trip is passed on with a route title built from its
 * points.
 */
package com.braderel.pro.ui.trips.search

import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.trip.TripInfoItem
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.trip.TripItemToTripMapper
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Scheduled trips of the tenant with free seats (GET /get_trips_list), passenger or cargo.
 */
class SearchTripPresenter(
    private val tripRepository: TripRepository,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val tripItemToTripMapper: TripItemToTripMapper
) : MvpPresenter<SearchTripView>() {

    /**
     * Set only by init; calling requestTripList before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    var isCargo = false

    fun init(isCargo: Boolean) {
        this.isCargo = isCargo
        profile = profileRepository.getProfile()
        // getCity may return null, and the view then gets a null city name.
        viewState.initVars(profile, tenantRepository.getCity(profile.cityId)?.cityName)
        requestTripList()
    }

    fun requestTripList() {
        val type = if (isCargo) BusinessConstants.TRIP_TYPE_CARGO else BusinessConstants.TRIP_TYPE_PASSENGER
        tripRepository.tripListRequest(profile, type, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

            override fun onError(throwable: Throwable) = viewState.showScreenState(ScreenState.Error())

            override fun onSuccess(list: List<Any>) {
                viewState.showTripList(tripItemToTripMapper.responseToCachedList(list.filterIsInstance<TripInfoItem>()))
                viewState.showScreenState(ScreenState.Success())
            }
        })
    }

    /**
     * The title is the route, first point to last; isReserved tells a trip the client has booked.
     */
    fun onTripSelected(trip: Trip, isReserved: Boolean) {
        // With points labelled A, B and C the title is "A – C"; a single point gives "A – A", and
        // an empty point list gives "".
        val title = listOfNotNull(trip.pointList.firstOrNull()?.label, trip.pointList.lastOrNull()?.label).joinToString(" \u2013 ")
        viewState.showTrip(trip.tripId, trip.tripNumber, title, isReserved)
    }
}
