/*
 * After waiting delayLong milliseconds, requests distances from the given cars to the presenter's
 * first address, then shows the durations on the presenter's UI context or reports the error to
 * Crashlytics.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestGeoResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RequestCarDistanceLambda(
    private val delayLong: Long,
    private val presenter: MainPresenter,
    private val profile: Profile,
    private val carList: List<Car>
) {
    suspend fun run() {
        delay(delayLong)
        // Uses presenter.addressList[0], so that list must hold at least one address.
        val result =
            presenter.geoRepository.distanceMatrixRequest(
                profile,
                carList,
                presenter.addressList[0].location
            )
        when (result) {
            is RequestGeoResult.Success -> {
                // View calls run on the presenter's UI context, not the caller's.
                withContext(presenter.UI) {
                    CarDistanceShowLambda(result, presenter).run()
                }
            }
            is RequestGeoResult.Error -> FirebaseCrashlytics.getInstance()
                .recordException(result.throwable)
        }
    }
}
