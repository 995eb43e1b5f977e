/*
 * Prices the temporary order for one date and turns the returned intervals into the day's choices.
 * getOrderPrice takes the order from the repository and sends it with the given interval, or with
 * one carrying just the date. On success the intervals are mapped, given ids, stored in the
 * repository and shown. The view also gets the profile once, on first attach, and a loading flag
 * around each request.
 */
package com.braderel.pro.ui.dialog.date_interval_selection

import android.content.Context
import com.braderel.pro.AppParams
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.order.CostResult
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import moxy.MvpPresenter

/**
 * Time intervals of the temporary shop order for one day: they come with the order price for
 * that date.
 */
@InjectViewState
class IntervalSelectionPresenter(
    private val context: Context,
    private val repository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val mapper: TimeIntervalToOrderTimeIntervalMapper
) : MvpPresenter<IntervalSelectionView>() {

    /**
     * Runs once, on the first attach. AddToEndSingle then replays the profile to later attaches.
     */
    override fun onFirstViewAttach() {
        viewState.showProfile(repository.getProfile())
    }

    /**
     * Without a given interval the request carries just the date.
     */
    fun getOrderPrice(
        date: String,
        timeInterval: OrderTimeInterval?,
        addressList: List<Address>,
        cartList: List<CartItem>,
        summaryCost: String
    ) {
        // With no temporary order it returns at once, and the view gets no loading or list update.
        val order = orderRepository.getTempOrder() ?: return
        // The promo, passenger, delivery type and provider address come from the stored order,
        // while the cart, addresses and summary come from the caller.
        orderRepository.getOrderPrice(
            context,
            order,
            timeInterval ?: OrderTimeInterval(date = date),
            repository.getProfile(),
            addressList,
            order.promo,
            order.passenger,
            cartList,
            summaryCost,
            order.deliveryType,
            order.providerAddressId,
            null,
            object : RequestCallbackListener {
                // Loading is switched on when the request is subscribed.
                override fun onPreExecute(d: Disposable) {
                    viewState.showLoadingState(true)
                }

                override fun onPostExecute() {
                    viewState.showLoadingState(false)
                }

                // An empty list replaces any intervals shown before, so the picker never keeps
                // stale choices after a failure.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    viewState.showIntervalList(emptyList())
                }

                override fun onSuccess(result: CostResult) {
                    // Kept as the checkout keeps its intervals, so the chosen one is found by its id
                    // when the order is priced and created.
                    val intervals = mapper.responseToCachedList(result.timeInterval)
                    // Without the isMirSushi flag, each server id is replaced by
                    // generateUniqueId() before storing, so the stored and shown intervals carry
                    // the same generated id. With the flag, the mapped ids are kept.
                    intervals.forEach {
                        if (!AppParams.isMirSushi) it.intervalId = it.generateUniqueId()
                        orderRepository.insertOrderTimeInterval(it)
                    }
                    // The view gets the same objects that were stored.
                    viewState.showIntervalList(intervals)
                }
            })
    }
}
