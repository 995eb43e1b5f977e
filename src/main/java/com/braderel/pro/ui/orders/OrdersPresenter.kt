/*
 * Loads the user's orders page by page and pushes them to the orders view. init must run before
 * getOrderList, because it fills the lateinit profile and currency; reading them earlier throws.
 * Each request hands its disposable to a shared CompositeDisposable, which onDestroy disposes. The
 * callbacks update isLoading and send screen states and the merged order list through viewState.
 * Page 1 replaces the held orders, and any higher page is appended to them.
 */
package com.braderel.pro.ui.orders

import android.content.Context

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.order.OrderListItem
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.OrderListItemToOrderMapper
import com.braderel.pro.util.business.BusinessUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.Date

import moxy.MvpPresenter

class OrdersPresenter constructor(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val orderListItemToOrderMapper: OrderListItemToOrderMapper
) : MvpPresenter<OrdersView>() {

    lateinit var profile: Profile

    lateinit var currency: String

    /**
     * The request window runs from startDate to endDate, and endDate defaults to the moment the
     * presenter is created.
     */
    var startDate: Long = 1L
    var endDate: Long = Date().time
    var page: Int = 1
    var pageSize: Int = 50

    /**
     * Set at the start of getOrderList and cleared only in onSuccess or onError, because
     * onPostExecute leaves it unchanged.
     */
    var isLoading: Boolean = false

    /**
     * Holds the orders of every page loaded so far, which onSuccess replaces with the merged list.
     */
    private var loadedOrders: List<Order> = emptyList()

    private val disposables = CompositeDisposable()

    // region - Lifecycle

    fun init() {
        profile = profileRepository.getProfile()
        currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    // endregion

    // region - API

    fun getOrderList() {
        isLoading = true
        orderRepository.getOrderList(
            context, profile, endDate, page, pageSize, startDate,
            "completed,executing,pre_order,rejected,car_assigned,car_at_place,new",
            object : RequestCallbackListener {
                override fun onSuccess(list: List<Any>) {
                    isLoading = false
                    // Only accept the list when every element is an OrderListItem
                    @Suppress("UNCHECKED_CAST")
                    val items = if (list.all { it is OrderListItem }) list as List<OrderListItem> else null
                    // A later page is added below the orders of the pages before.
                    val result = (if (page > 1) loadedOrders else emptyList()) + orderListItemToOrderMapper.responseToCachedList(items!!)
                    // Keeping the merged list lets the next page append to it; for example, 50
                    // held orders plus a page 2 of 50 gives 100.
                    loadedOrders = result
                    viewState.showScreenState(ScreenState.Success())
                    viewState.showOrderList(result)
                }

                override fun onPreExecute(disposable: Disposable) {
                    // Registering the disposable here lets onDestroy cancel a request that is
                    // still running.
                    disposables.add(disposable)
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onError(throwable: Throwable) {
                    isLoading = false
                    // The view gets only a fixed message, and the throwable's details go only to
                    // the stack trace.
                    viewState.showScreenState(ScreenState.Error("error"))
                    throwable.printStackTrace()
                }

                override fun onPostExecute() {}
            }
        )
    }

    // endregion

}
