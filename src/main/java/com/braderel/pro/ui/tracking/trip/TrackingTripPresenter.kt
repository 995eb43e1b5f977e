/*
 * Turns a stored profile and a trip-info response into commands for the trip tracking screen. init
 * loads the profile and its city, then sends the map setting and the contact-button choice through
 * viewState. handleTripInfo maps the response to a cached Trip and pushes the trip details, the
 * address list and the worker. getCityContact reads the city field that init fills.
 */
package com.braderel.pro.ui.tracking.trip

import android.content.Context
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.TripAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.trip.SegmentItemToSegmentMapper
import com.braderel.pro.data.storage.mappers.trip.TripInfoToTripMapper
import moxy.MvpPresenter

class TrackingTripPresenter(
    private val context: Context,
    private val tenantRepository: TenantRepository,
    private val tripInfoMapper: TripInfoToTripMapper,
    private val profileRepository: ProfileRepository,
    private val segmentItemToSegmentMapper: SegmentItemToSegmentMapper,
    private val tripAddressToAddressMapper: TripAddressToAddressMapper,
    val preferencesHelper: PreferencesHelper)
    : MvpPresenter<TrackingTripView>() {
    lateinit var tripId: String
    lateinit var profile: Profile
    var city: City? = null

    /**
     * Must run before handleTripInfo or getCityContact, because it sets the lateinit fields they
     * read. The city stays null while the profile's cityId has no stored city (no contacts then).
     */
    fun init(tripId: String){
        this.tripId = tripId
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)

        viewState.showMap(profile.map)
        // The button is shown only when at least one contact exists and the stored
        // SHOW_CALL_BUTTON text is exactly "0"; any other returned value hides it.
        val showContactButton = getCityContact().isNotEmpty() && preferencesHelper.getText("SHOW_CALL_BUTTON") == "0"
        viewState.showContactButton(showContactButton)
    }

    fun handleTripInfo(tripInfoResult: TripInfoResult){


        // A response with no clientInfo leaves the view untouched, so no trip, addresses or worker
        // are shown.
        if(tripInfoResult.clientInfo != null){
            val trip = tripInfoMapper.responseToCached(tripInfoResult)

            val tripInfo = tripInfoResult.clientInfo
            // A null tariff gives an empty name rather than null.
            val tariff = tripInfo.tariff?.name ?: ""
            val startSegment = tripInfo.segment.startPoint
            val endSegment = tripInfo.segment.endPoint
            val startPointId = startSegment.pointId
            val endPointId = endSegment.pointId

            viewState.showTripInfo(trip, tripInfo, tariff, tripInfo.options)

            val segments = mutableListOf<Segment>()

            val segmentList = segmentItemToSegmentMapper.responseToCachedList(tripInfoResult.segments)
            // Every segment gets the same start and end, because the ids come from
            // clientInfo.segment and not from the looped segment. For example, with point ids [a,
            // b, c], start a and end c, each segment gets addressList [point a, point c], start =
            // a and end = c. If an id has no match, its slot keeps a blank TripPoint.
            for (segment in segmentList){
                // Slot 0 holds the start point, slot 1 the end point
                val addressList = mutableListOf(TripPoint(), TripPoint())
                for (address in trip.pointList) {
                    if(address.pointId == startPointId){
                        segment.start = address.pointId
                        addressList[0] = address
                    }
                    if(address.pointId == endPointId){
                        segment.end = address.pointId
                        addressList[1] = address
                    }
                }
                segment.addressList = addressList
                segment.tripId = trip.tripId
                segments.add(segment)
            }
            // Sends the raw points, their Address-mapped form and both ids, so the view can mark
            // the start and end among the full list.
            viewState.showAddressList(trip.pointList, tripAddressToAddressMapper.responseToCachedList(trip.pointList), startPointId, endPointId)

            viewState.showWorker(tripInfoResult.worker)
        }
    }

    fun getCityContact(): List<CityContact>{
        // With no city loaded, the result is an empty list and the repository is not queried.
        return city?.let { tenantRepository.getCityContacts(it.cityId) } ?: emptyList()
    }
}
