/*
 * Talks to OrderRepository for the offer list screen and turns each callback into view state
 * calls. A reply to an offer takes two steps. First, onUpdateOfferResponse sends it and hands the
 * returned request id to the view through onStartResultChecking(true, ...). Then
 * onUpdateOfferResponseResult asks for that request's outcome and ends the checking on any final
 * answer or error. init must run first, because every request reads the lateinit profile.
 */
package com.braderel.pro.ui.tracking.offers

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.order.price_offering.OfferWorkerListResult
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.OfferWorkerListResultToWorkerOfferMapper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Drivers' price offers for one order: polls the offers, sends the accept/reject answer and polls
 * its result; an accepted offer starts the order tracking.
 */
class OfferListPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val offerMapper: OfferWorkerListResultToWorkerOfferMapper,
    private val orderId: String
) : MvpPresenter<OfferListView>() {

    private lateinit var profile: Profile
    /**
     * Only setOfferList writes this; getDriverResponsesList shows the mapped offers without
     * storing them here.
     */
    private var offerList: List<WorkerOffer> = emptyList()
    /**
     * Set before each response request and read when a result comes back, so it always holds the
     * status sent most recently.
     */
    private var lastAction: String? = null

    fun init() {
        profile = profileRepository.getProfile()
    }

    fun getProfile(): Profile = profile

    fun getOfferList(): List<WorkerOffer> = offerList

    fun setOfferList(list: List<WorkerOffer>) {
        offerList = list
    }

    fun getDriverResponsesList() {
        orderRepository.getOfferOrderResponses(context, profile, orderId, object : RequestCallbackListener {
            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(list: List<Any>) {
                // The callback list is untyped; items that are not OfferWorkerListResult are
                // dropped before mapping.
                val offers = offerMapper.responseToCachedList(list.filterIsInstance<OfferWorkerListResult>())
                viewState.showScreenState(ScreenState.Success())
                viewState.showOfferList(offers)
            }
        })
    }

    /**
     * Sends "accept" or "reject" for one offer; the returned request id is then polled.
     */
    fun onUpdateOfferResponse(status: String, responseUuid: String) {
        lastAction = status
        orderRepository.updateOrderOfferResponse(profile, status, orderId, responseUuid, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                // Only an accept shows the full loading state; a reject is sent without it.
                if (status == "accept") viewState.showScreenState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(requestId: String) {
                viewState.onStartResultChecking(true, requestId)
            }
        })
    }

    fun onUpdateOfferResponseResult(requestId: String) {
        orderRepository.updateOrderOfferResponseResult(profile, requestId, object : RequestCallbackListener {
            override fun onError(throwable: Throwable) {
                // An error ends checking for this request id before the warning is shown.
                viewState.onStartResultChecking(false, requestId)
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(result: Int) {
                // Example: 300 leaves checking running and changes nothing, 1 stops it with
                // success, and any other code, such as 0, stops it with the update error message.
                when (result) {
                    // still processing
                    300 -> {}
                    1 -> {
                        viewState.onStartResultChecking(false, requestId)
                        viewState.showScreenState(ScreenState.Success())
                        // Tracking starts only when the last status sent was accept; a finished
                        // reject just clears the screen state.
                        if (lastAction == "accept") viewState.startTracking(orderId)
                    }
                    else -> {
                        viewState.onStartResultChecking(false, requestId)
                        viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_updating_order)))
                    }
                }
            }
        })
    }

}
