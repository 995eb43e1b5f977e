/*
 * Drives a tracking screen for one order or trip: it loads order or trip details from repositories
 * and pushes them to a Moxy view state as Loading, Success or Warning screen states. It also
 * rejects orders and trips, and requests a callback. Changing an order takes two steps:
 * updateOrderRequest submits the change and gets back a request id, then updateOrderRequestResult
 * checks that id until the outcome is final. `init` must run first, because it fills the lateinit
 * profile and order id that nearly every method reads. The card-list refresh rebuilds the stored
 * payment methods and writes the chosen one back into the profile.
 */
package com.braderel.pro.ui.tracking

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.trip.RejectTripResult
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils

import io.reactivex.disposables.Disposable

import java.io.IOException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The IO and UI dispatchers default to Dispatchers.IO and Dispatchers.Main and can be swapped, for
 * example in tests; only refreshAndUpdateAddressList uses them.
 */
class TrackingPresenter(val context: Context,
                        private val tripRepository: TripRepository,
                        private val orderRepository: OrderRepository,
                        private val tenantRepository: TenantRepository,
                        private val profileRepository: ProfileRepository,
                        private val IO: CoroutineDispatcher = Dispatchers.IO,
                        private val UI: CoroutineDispatcher = Dispatchers.Main) : MvpPresenter<TrackingView>() {

    /**
     * Set in init from the stored profile and replaced through updateProfile. Any request made
     * before init throws, because the property is still uninitialized.
     */
    lateinit var profile: Profile

    /**
     * Set once in init and sent with most requests; checkCardBinding takes its own order id
     * instead.
     */
    private lateinit var orderId: String
    private lateinit var orderType: String
    /**
     * After init this is never null, because a blank Order() is used when none is stored.
     * updateOrderRequest and updateOrder replace it.
     */
    var order: Order? = null
    private lateinit var orderNumber : String
    private var city: City? = null
    var operationId: String? = null

    /**
     * Kept from init or from the last updateOrderRequest so that a confirmed update can copy it
     * into the order's cost.
     */
    private var offeredPrice: String? = null

    private var carData: CarData? = null

    /**
     * Loading is shown only until the first successful order-info or trip-info reply, so later
     * refreshes update the screen quietly. Errors leave the flag set, so a retry after a failed
     * first load shows Loading again.
     */
    private var isFirstLoading = true

    /**
     * The `!!` on the profile throws if no profile is stored. The city is looked up by the
     * profile's city id.
     */
    fun init(orderId: String, orderNumber: String, orderType: String, offeredPrice: String? = null){
        this.orderId = orderId
        this.orderType = orderType
        this.orderNumber = orderNumber
        this.offeredPrice = offeredPrice

        profile = profileRepository.getProfile()!!
        city = tenantRepository.getCity(profile.cityId)

        order = orderRepository.getOrder(orderId) ?: Order()
    }

    fun requestOrderInfo() {

        if(isFirstLoading) viewState.showScreenState(ScreenState.Loading)

        orderRepository.requestOrderInfo(profile, false, false, orderId, orderType,

                object : RequestCallbackListener {

                    override fun onPreExecute(disposable: Disposable) { }

                    override fun onError(throwable: Throwable) {
                        // Only this error path moves to the Main dispatcher, inside the
                        // presenter's own coroutine scope; the success path calls the view
                        // directly.
                        presenterScope.launch(Dispatchers.Main) {
                            viewState.showScreenState(ScreenState.Warning(
                                    context.getString(ErrorUtils.getErrorDescription(throwable))))
                        }
                    }

                    override fun onSuccess(orderInfo: OrderInfo) {
                        isFirstLoading = false

                        // Stores the car data from each successful reply.
                        carData = orderInfo.carData
                        viewState.showOrderInfo(orderInfo)
                        viewState.showScreenState(ScreenState.Success())
                    }

                    override fun onPostExecute() {}
                })
    }

    fun requestTripInfo(tripId: String) {

        if(isFirstLoading) viewState.showScreenState(ScreenState.Loading)

        tripRepository.tripInfoRequest(tripId, profile, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) { }

            override fun onError(throwable: Throwable) {
                throwable.printStackTrace()
                viewState.showScreenState(ScreenState.Warning(
                        context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(tripInfoResult: TripInfoResult) {

                isFirstLoading = false

                // A reply without client info is treated as a rejected trip, and no Success state
                // is shown.
                if(tripInfoResult.clientInfo != null) {
                    viewState.showTripInfo(tripInfoResult)
                    viewState.showScreenState(ScreenState.Success())
                } else {
                    viewState.showTripIsRejected()
                }
            }

            override fun onPostExecute() {}
        })
    }

    fun getCallbackToWorkerRequest() {
        tenantRepository.getCallbackToWorker(profile, orderId, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) { }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(
                        context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(result: Int) {
                // A successful callback request is reported through a Warning state carrying the
                // "wait for a call" message; the returned Int is not checked.
                viewState.showScreenState(ScreenState.Warning(context.getString(R.string.wait_for_a_call)))
            }

            override fun onPostExecute() { }
        })
    }

    fun getDriverResponsesList() {
        orderRepository.getOfferOrderResponses(context, profile, orderId, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) { }

            override fun onError(throwable: Throwable) {
                // Failures are only logged, so the screen is left as it was.
                throwable.printStackTrace()
            }

            override fun onSuccess(responseList: List<Any>) {
                // An empty list does nothing; one or more responses opens the offer list.
                if (responseList.isNotEmpty()) viewState.showOfferList()
            }

            override fun onPostExecute() { }
        })
    }

    fun rejectOrderRequest(statusId: String, comment: String?) {
        orderRepository.rejectOrder(profile, statusId, comment, orderId, object : RequestCallbackListener {

            // Runs for every attempt, including the retries started from the network error dialog.
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                if (throwable is IOException) {
                    // Only IO failures get a retry dialog, and Repeat calls this method again with
                    // the same status and comment.
                    viewState.showNetworkErrorDialog(object : RequestStatusListener {
                        override fun onRepeat() {
                            rejectOrderRequest(statusId, comment)
                        }
                    })
                } else {
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }

                // Runs after the warning above, so for this server reply the warning is replaced
                // by Success(1), the same state a successful reject shows. The stored status is
                // set to "rejected" as well.
                if(throwable is ResponseError && throwable.info == "QUEUE_IS_NOT_EXISTS") {
                    orderRepository.setOrderStatus(orderId, "rejected")
                    viewState.showScreenState(ScreenState.Success(1))
                }
            }

            override fun onSuccess(result: Int) {
                // Only a result of 1 counts as rejected and updates the stored status; any other
                // value shows the rejection error.
                if (result == 1) {
                    orderRepository.setOrderStatus(orderId, "rejected")
                    viewState.showScreenState(ScreenState.Success(result))
                } else {
                    viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_rejecting_order)))
                }
            }

            override fun onPostExecute() {}
        })
    }

    fun rejectTripRequest(tripId: String) {
        tripRepository.rejectTripRequest(profile, tripId, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {}

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(rejectTripResult: RejectTripResult) {
                // Any successful reply moves the view to the rejected-trip state, whatever the
                // result holds.
                viewState.showTripIsRejected()
            }

            override fun onPostExecute() {}
        })
    }

    fun refreshAndUpdateAddressList() {
        // The addresses are read on the IO dispatcher, then the view is updated on the UI
        // dispatcher with the same order object.
        presenterScope.launch(IO) {
            order?.let {
                val refreshedAddressList = orderRepository.getAddressesAsync(it.id)

                withContext(UI) {
                    viewState.updateAddressList(it, refreshedAddressList)
                }
            }
        }
    }

    fun updateOrderRequest(order: Order?, addressList: List<Address>, offeredPrice: String?) {

        this.offeredPrice = offeredPrice
        // The order is the argument if given, otherwise the current one. If both are null the
        // method returns without a request, but offeredPrice has already been overwritten.
        this.order = order ?: this.order ?: return

        orderRepository.updateOrder(profile, this.order!!, addressList, offeredPrice, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                if(throwable is IOException) {
                    viewState.showNetworkErrorDialog(object : RequestStatusListener {
                        override fun onRepeat() {
                            // The retry passes the original argument again, possibly null, so the
                            // same fallback to the current order applies.
                            updateOrderRequest(order, addressList, offeredPrice)
                        }
                    })
                } else {
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }
            }

            override fun onSuccess(requestId: String?) {
                // Success only returns a request id; the view starts update checking with it,
                // which leads to updateOrderRequestResult.
                viewState.initUpdateOrderChecking(true, requestId)
            }

            override fun onPostExecute() {}
        })
    }

    fun updateOrderRequestResult(requestId: String) {
        orderRepository.updateOrderResult(profile, requestId, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                // IO failures offer a retry; other errors show a warning and stop update checking.
                if (throwable is IOException) {
                    // Retrying repeats the check for the same request id.
                    viewState.showNetworkErrorDialog(object : RequestStatusListener {
                        override fun onRepeat() {
                            updateOrderRequestResult(requestId)
                        }
                    })
                } else {
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                    viewState.initUpdateOrderChecking(false, null)
                }
            }

            override fun onSuccess(result: Int) {
                // 1 means the update was applied, 300 changes nothing, and every other value is
                // treated as a failure.
                when (result) {
                    1 -> {
                        order?.let {
                            // The stored offered price becomes the cost, or "0" when none was
                            // given. For example, an offered price of "450" gives cost "450".
                            it.cost = offeredPrice ?: "0"

                            updateOrder(it)
                        }

                        viewState.initUpdateOrderChecking(false, null)
                        viewState.showSnackbar(context.getString(R.string.order_is_updated))
                        viewState.showScreenState(ScreenState.Success())
                    }
                    // Leaves the Loading state from onPreExecute on screen and does not stop
                    // update checking.
                    300 -> {

                    }
                    else -> {
                        viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_updating_order)))
                        viewState.initUpdateOrderChecking(false, null)
                    }
                }
            }

            override fun onPostExecute() {}
        })
    }

    /**
     * Uses the order id passed in, not the one stored by init.
     */
    fun checkCardBinding(orderId: String) {
        profileRepository.checkCardBinding(profile, orderId, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                // Clears any operation id, so a failed binding check leaves none behind.
                operationId = null
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onSuccess(result: Int) {
                viewState.showScreenState(ScreenState.Success(result))
            }

            override fun onPostExecute() {}
        })
    }

    fun requestCardList() {
        profileRepository.getCardList(profile, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) { }

            // Errors are ignored, so the stored payment methods and profile stay unchanged.
            override fun onError(throwable: Throwable) { }

            override fun onSuccess(result: List<Any>) {
                // Only a list made entirely of strings is accepted
                @Suppress("UNCHECKED_CAST")
                val cardList = (if (result.all { it is String }) result as List<String> else null) ?: return

                // Turns off the view's bind checking once a usable list arrives. An empty list
                // also gets here, because `all` is true for no elements.
                viewState.enableBindCheckingProcess(false)

                // Удаление всех платежных средств
                profileRepository.deletePaymentCardList()
                // After the stored cards are deleted, CASH is added back as the base method.
                profileRepository.addPaymentType("CASH", "CASH")
                // Writes the profile's own current values back. In effect this only recalculates
                // clientType and saves the profile before the cards are applied.
                saveProfilePayment(profile, profile.paymentType, profile.company, profile.pan)
                // Read after CASH is added but before the new cards, which are tracked in
                // paymentListExpanded.
                val paymentList = profileRepository.getPaymentList()

                val paymentListExpanded = ArrayList<PaymentType>()
                if (cardList.isNotEmpty()) {

                    (0 until cardList.size).forEach { i ->
                        profileRepository.addPaymentType(cardList[i], "CARD")
                        // Each card is stored in the repository and also recorded locally for the
                        // emptiness check below.
                        paymentListExpanded.add(PaymentType(cardList[i], "CARD"))
                    }

                    // Вибираем последнюю карту в списке
                    profile.paymentType = "CARD"
                    // For cards ["A", "B"] the profile ends up with type CARD and pan "B". With no
                    // cards, the existing type and pan are kept.
                    profile.pan = cardList[cardList.size - 1]
                }

                // Only when neither the stored list nor the new cards hold anything is the payment
                // type set to "INDEFINED".
                if ((paymentList + paymentListExpanded).isEmpty()) {
                    profile.paymentType = "INDEFINED"
                }

                // Saves the profile both in the presenter and in the repository.
                updateProfile(profile)
            }

            override fun onPostExecute() { }
        })
    }

    private fun updateOrder(order: Order) {
        this.order = order
        // Replaces the field and persists the order through the repository's single-argument
        // update, which is separate from the server request of the same name.
        orderRepository.updateOrder(order)
    }

    fun updateProfile(profile: Profile) {
        this.profile = profile
        profileRepository.updateProfile(profile)
    }

    /**
     * сохраняем профиль
     * @param profile - Сам профиль
     * @param currentPaymentType - текущий тип передаваемомго способа оплаты
     * @param currentCompany - текущий тип передаваемой компании
     */
    private fun saveProfilePayment(profile: Profile, currentPaymentType: String, currentCompany: String, currentPan: String) {
        // The values are copied onto the same profile object that is passed in, so the caller's
        // instance changes too.
        profile.pan = currentPan
        profile.company = currentCompany
        profile.paymentType = currentPaymentType

        // Вычисляем текущий, чей баланс будет использоваться
        profile.clientType = if (currentPaymentType == "CORP_BALANCE") "company" else "base"

        // For example, "CORP_BALANCE" gives clientType "company", and any other type such as
        // "CARD" gives "base". The result is stored through updateProfile.
        updateProfile(profile)
    }
}
