/*
 * Loads the trips this client has booked, for one trip type, and feeds them to the view.
 * requestTripList picks the type, passes the current profile to the repository and reacts to the
 * three callback stages. The loading state shows when the request starts and the error state on
 * failure. On success the list is shown before the success state.
 */
package com.braderel.pro.ui.trips.own_trips

import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.trip.TripInfoItem
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.trip.TripItemToTripMapper
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Trips this client has booked (GET /get_own_trips_list), passenger or cargo.
 */
class OwnTripListPresenter(
    private val mapper: TripItemToTripMapper,
    private val tripRepository: TripRepository,
    private val profileRepository: ProfileRepository
) : MvpPresenter<OwnTripListView>() {

    fun requestTripList(isCargo: Boolean) {
        val type = if (isCargo) BusinessConstants.TRIP_TYPE_CARGO else BusinessConstants.TRIP_TYPE_PASSENGER
        tripRepository.ownTripListRequest(profileRepository.getProfile(), type, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

            override fun onError(throwable: Throwable) = viewState.showScreenState(ScreenState.Error())

            override fun onSuccess(list: List<Any>) {
                // filterIsInstance drops any element of the untyped result that is not a
                // TripInfoItem, so unexpected items are skipped rather than causing a cast
                // failure.
                viewState.showOwnTripList(mapper.responseToCachedList(list.filterIsInstance<TripInfoItem>()))
                viewState.showScreenState(ScreenState.Success())
            }
        })
    }
}
