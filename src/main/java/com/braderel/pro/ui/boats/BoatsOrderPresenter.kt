/*
 * The presenter behind BoatsOrderActivity. init stores the boat id and the saved profile, then
 * loads the boat for the current date, and selectDate loads it again for another day. Each
 * successful load goes through BoatMapper and is kept in boat. selectTimetableItem rewrites boat
 * with exactly one selected slot, and createOrder reads that slot. createOrder completes the
 * temporary order from OrderRepository as a boat order, sends it, saves the result and asks the
 * screen to open tracking.
 */
package com.braderel.pro.ui.boats

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.boats.BoatResult
import com.braderel.pro.data.network.response.order.CreateOrderResult
import com.braderel.pro.data.repository.BoatRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.boat.BoatMapper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One boat with its timetable for a chosen day (GET /get_boat).
 */
class BoatsOrderPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val boatRepository: BoatRepository,
    private val mapper: BoatMapper,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository
) : MvpPresenter<BoatsOrderView>() {

    /**
     * Set in init. Calling requestBoat or createOrder before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    lateinit var boatId: String
    /**
     * Stays null until the first successful load, and createOrder and selectTimetableItem do
     * nothing while it is null.
     */
    var boat: Boat? = null
    /**
     * Starts as today in the default locale. The activity displays it and writes new values back
     * through selectDate in the same dd.MM.yyyy form.
     */
    var date: String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

    fun init(boatId: String) {
        this.boatId = boatId
        profile = profileRepository.getProfile()
        requestBoat()
    }

    fun selectDate(date: String) {
        this.date = date
        // The previous boat stays in boat until the new response replaces it.
        requestBoat()
    }

    fun requestBoat() {
        boatRepository.getBoat(boatId, date, profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

            override fun onError(throwable: Throwable) =
                viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable))))

            override fun onSuccess(result: Any?) {
                // A successful call whose result is not a BoatResult is shown as the generic
                // error.
                val boatResult = result as? BoatResult
                if (boatResult == null) {
                    viewState.showScreenState(ScreenState.Error(context.getString(R.string.error)))
                    return
                }
                // The view gets the boat before the Success state hides the overlay.
                boat = mapper.responseToCached(boatResult).also { viewState.showBoat(it) }
                viewState.showScreenState(ScreenState.Success())
            }
        })
    }

    /**
     * Only one slot of the timetable is selected at a time.
     */
    /**
     * The chosen slot becomes an order of the boat tariff chosen on the map (the temp order's), for one
     * hour from the slot's start, at the boat; the new order opens its tracking.
     */
    fun createOrder() {
        val boat = boat ?: return
        // With no selected slot the method returns without any feedback, and the same happens for
        // a missing temp order or tariff below.
        val slot = boat.timetableList.firstOrNull { it.isSelected } ?: return
        val order = orderRepository.getTempOrder() ?: return
        val tariff = tenantRepository.getTariff(order.tariffId) ?: return
        // The order starts at the slot's start hour. For an interval "10:00-11:00" the text before
        // "-" is "10:00", so orderTime becomes the slot date followed by " 10:00:00". An interval
        // without "-" is used whole.
        order.orderTime = "${slot.date} ${slot.interval.substringBefore("-")}:00"
        // The single address is the boat's location, labelled with the dock name or, if there is
        // no dock, with the boat name.
        val address = Address(boat.location).apply { label = boat.dock?.name ?: boat.name }
        orderRepository.createOrderRequest(context, order, null, profile, tariff, listOf(address), null, false,
            null, null, null, null, null, "1", null, null, object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

                // A failed order is a Warning rather than an Error, so the activity keeps the form
                // visible and shows a snackbar.
                override fun onError(throwable: Throwable) =
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))

                override fun onSuccess(result: CreateOrderResult) {
                    // The server's id and number go onto the temp order, with an empty number when
                    // none is returned.
                    order.orderId = "${result.orderId}"
                    order.orderNumber = result.orderNumber ?: ""
                    order.status = result.type
                    order.orderType = "BOAT"
                    // The order is stored before startTracking, so the new order is already saved
                    // when tracking starts.
                    orderRepository.updateOrder(order)
                    viewState.showScreenState(ScreenState.Success())
                    viewState.startTracking(order.orderId, order.orderNumber)
                }
            })
    }

    fun selectTimetableItem(item: TimetableItem) {
        val boat = boat ?: return
        // Rebuilds the list so that only entries equal to the clicked item are selected. Clicking
        // the second of three slots gives the flags false, true, false.
        boat.timetableList = boat.timetableList.map { it.copy(isSelected = it == item) }
        // Re-renders the whole boat so the adapter picks up the new flags.
        viewState.showBoat(boat)
    }
}
