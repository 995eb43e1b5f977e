/*
 * Holds the booking choices for one trip and recomputes the cost and free seats from them; e.g.
 * tariff cost "250" for 2 seats plus one option costing "50" gives 550. init loads the trip, maps
 * its segments, gives each segment its start and end points and picks the full route. Every later
 * change ends in showBooking with the current values. All other methods read trip and the current
 * segment, so they may run only after init's request has succeeded.
 */
package com.braderel.pro.ui.trips.info

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.trip.SegmentItemToSegmentMapper
import com.braderel.pro.data.storage.mappers.trip.TripInfoToTripMapper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * A trip's booking (GET /get_trip_info): the route segment, the seats (up to the segment's free
 * seats), the tariff and the trip's options, then POST /add_trip_client.
 */
class TripInfoPresenter(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val profileRepository: ProfileRepository,
    private val tripInfoMapper: TripInfoToTripMapper,
    private val segmentMapper: SegmentItemToSegmentMapper
) : MvpPresenter<TripInfoView>() {

    lateinit var profile: Profile
    lateinit var trip: Trip
    var segmentList: List<Segment> = emptyList()
    var segmentIndex = 0
    var tariffIndex = 0
    var seats = 1
    var optionList: List<TripOptionsItem> = emptyList()
    val chosenOptions = mutableListOf<TripOptionsItem>()

    val segment get() = segmentList[segmentIndex]

    /**
     * Example: seatsCount 8 and busySeats "3" give 5; a busySeats string that does not parse
     * counts as 0.
     */
    val freeSeats get() = trip.seatsCount - (segment.busySeats.toIntOrNull() ?: 0)

    /** A tariff's cost is per seat; a segment without tariffs costs its segment cost per seat; a chosen option once. */
    val cost get() = (segment.tariffList.getOrNull(tariffIndex)?.cost?.toDoubleOrNull() ?: segment.segmentCost) * seats +
        chosenOptions.sumOf { it.cost?.toDoubleOrNull() ?: 0.0 }

    fun init(tripId: String) {
        profile = profileRepository.getProfile()
        tripRepository.tripInfoRequest(tripId, profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

            override fun onError(throwable: Throwable) = viewState.showScreenState(ScreenState.Error())

            override fun onSuccess(result: TripInfoResult) {
                trip = tripInfoMapper.responseToCached(result)
                optionList = result.options
                segmentList = segmentMapper.responseToCachedList(result.segments).onEach { s ->
                    s.tripId = trip.tripId
                    // Each segment's two point ids are looked up among the trip's points; an id
                    // with no matching point makes first throw.
                    s.addressList = listOf(s.start, s.end).map { id -> trip.pointList.first { it.pointId == id } }
                }
                // The whole route, first point to last, is chosen until the client picks a part of it.
                segmentIndex = segmentList.indexOf(Segment(trip.pointList.first(), trip.pointList.last())).coerceAtLeast(0)
                showBooking()
                viewState.showScreenState(ScreenState.Success())
            }
        })
    }

    fun onRouteClicked() = viewState.showRouteSelection(segmentIndex, segmentList)

    fun onSegmentSelected(index: Int) {
        segmentIndex = index
        // Tariff indexes belong to the old segment, so the choice goes back to the first tariff;
        // onSeatsChanged(0) re-clamps seats to the new segment's free seats and redraws.
        tariffIndex = 0
        onSeatsChanged(0)
    }

    fun onTariffSelected(index: Int) {
        tariffIndex = index
        showBooking()
    }

    fun onOptionChecked(option: TripOptionsItem, checked: Boolean) {
        // += appends the option, and -= removes the first equal item.
        if (checked) chosenOptions += option else chosenOptions -= option
        showBooking()
    }

    fun onSeatsChanged(delta: Int) {
        // coerceAtLeast runs last, so the result is never below 1, even when freeSeats is 0.
        // Example: 4 seats, delta +1 and 4 free stays 4; 1 seat with delta -1 stays 1.
        seats = (seats + delta).coerceAtMost(freeSeats).coerceAtLeast(1)
        showBooking()
    }

    fun book(comment: String) {
        tripRepository.addClientTripRequest(
            trip.tripId, segment.segmentId, segment.tariffList.getOrNull(tariffIndex)?.tariffId.orEmpty(), comment,
            seats.toString(), profile, chosenOptions, object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

                override fun onError(throwable: Throwable) =
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))

                override fun onSuccess(result: Any) = viewState.showBooked(trip.tripId, trip.tripNumber)
            })
    }

    /**
     * chosenOptions is copied with toList, so the list handed to the view does not change when
     * later choices edit the presenter's own list.
     */
    private fun showBooking() = viewState.showBooking(trip, segment, tariffIndex, seats, freeSeats, optionList, chosenOptions.toList(), cost)
}
