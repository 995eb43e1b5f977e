/*
 * Drives the order detail screen. init loads the cached order, profile and city, then asks the
 * repository for fresh order info. handleOrder merges that response into the cached Order, saves
 * it and pushes each update to the view: tracking, report, rating, tips, address list, reject
 * button, order and final state. Tip and reject actions go through repository callbacks that show
 * Loading first and then Success or Warning. The lateinit fields are only set by init, so init
 * must run before any other method.
 */
package com.braderel.pro.ui.tracking.detail_order

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.AddressItemToAddressMapper
import com.braderel.pro.data.storage.mappers.tenant.TipsValuesToTipsMapper
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.ErrorUtils

import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

class DetailOrderPresenter(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val preferencesHelper: PreferencesHelper,
    private val tipsValuesToTipsMapper: TipsValuesToTipsMapper,
    private val addressItemToAddressMapper: AddressItemToAddressMapper
) : MvpPresenter<DetailOrderView>() {

    /**
     * These lateinit fields are assigned only in init (order is also replaced by updateOrder), so
     * touching them before init throws UninitializedPropertyAccessException.
     */
    lateinit var orderId: String
    lateinit var orderType: String
    lateinit var order: Order
    lateinit var profile: Profile
    /**
     * Can be null when the tenant has no city for the profile's cityId, and getDispatcherPhone
     * then returns "".
     */
    var city: City? = null
    /**
     * Captured once in init from the cached status, so handleOrder can tell that an order has left
     * pre_order since the screen opened.
     */
    private var isPreOrderInitially: Boolean = false
    /**
     * Day, full month name and 24-hour time in the device locale, such as "05 March, 14:30".
     * handleOrder adjusts it for the server offset through DateUtils before use.
     */
    private val newFormat = SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault())
    var addressList: List<Address> = emptyList()
    /**
     * Set from init and used as one of the conditions for offering tips.
     */
    private var withShowTips = false

    fun init(orderId: String, orderType: String, withShowTips: Boolean) {
        this.orderId = orderId
        this.orderType = orderType
        this.withShowTips = withShowTips
        // Falls back to a blank Order when nothing is cached, so the field writes in handleOrder
        // always have a target.
        order = orderRepository.getOrder(orderId) ?: Order()
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)
        if (order.status == "pre_order") {
            isPreOrderInitially = true
        }
        requestOrderInfo()
    }

    /**
     * Results come back through the listener: Loading on start, handleOrder on success, and a
     * Warning with the mapped error text on failure.
     */
    private fun requestOrderInfo() {
        orderRepository.requestOrderInfo(
            profile,
            isPreOrderInitially,
            false,
            orderId,
            orderType,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onSuccess(result: OrderInfo) {
                    handleOrder(result)
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    viewState.showScreenState(
                        ScreenState.Warning(
                            context.getString(
                                ErrorUtils.getErrorDescription(
                                    throwable
                                )
                            )
                        )
                    )
                }

                override fun onPostExecute() {}
            }
        )
    }

    fun handleOrder(orderInfo: OrderInfo) {
        // orderTime arrives in seconds, and multiplying by 1000L gives epoch milliseconds, so
        // 1700000000 becomes 1700000000000. The Date wrapper hands back that same value.
        val orderTime = Date(orderInfo.orderTime * 1000L).time
        order.orderId = orderInfo.orderId.toString()
        order.orderNumber = orderInfo.orderNumber ?: ""
        // The display string is built with a formatter that DateUtils derives from
        // orderInfo.timeOffset, while createTime keeps the raw milliseconds.
        val format = DateUtils.formatWithOffset(newFormat, orderInfo.timeOffset)
        order.createTime = orderTime
        order.orderTime = format.format(orderTime)
        order.status = orderInfo.statusGroup
        order.statusId = orderInfo.statusId.toString()
        order.statusLabel = orderInfo.statusName ?: ""
        order.statusDescription = orderInfo.statusDescription

        // A rejected order keeps its statusDescription and a completed one copies predvPrice into
        // fixCost. For any other status, an order that opened as pre_order but is no longer
        // pre_order makes the view switch to live tracking with type "TAXI".
        when {
            order.status == "rejected" -> order.statusDescription =
                orderInfo.statusDescription
            order.status != "rejected" -> {
                if (order.status == "completed") {
                    order.fixCost = orderInfo.predvPrice
                } else {
                    if (isPreOrderInitially && order.status != "pre_order") {
                        viewState.startTracking(
                            order.orderId,
                            order.orderNumber,
                            "TAXI"
                        )
                    }
                }
            }
        }

        // Later checks override earlier ones, so currentOrderFine beats
        // detailCostInfo.summaryCost, which beats predvPrice. With predvPrice "500" and a fine of
        // "100", summaryCost ends as "100". Null sources leave the previous value in place.
        if (orderInfo.predvPrice != null) {
            order.summaryCost = orderInfo.predvPrice
        }
        if (orderInfo.detailCostInfo != null) {
            if (orderInfo.detailCostInfo!!.summaryCost != null) {
                order.summaryCost = orderInfo.detailCostInfo!!.summaryCost
            }
        }
        if (orderInfo.currentOrderFine != null) {
            order.summaryCost = orderInfo.currentOrderFine
        }
        if (orderInfo.tariff != null) {
            order.tariffName = orderInfo.tariff!!.name
        }
        if (order.status == "completed") {
            if (orderInfo.orderReportLink != null) {
                viewState.showReportButton(orderInfo.orderReportLink!!)
            }
        }

        // Goes by the server's statusGroup directly, so the rating appears for both completed and
        // rejected orders.
        if (orderInfo.statusGroup == "completed" || orderInfo.statusGroup == "rejected") {
            viewState.showRating(orderInfo.rating)
        }
        if (orderInfo.payment != null) {
            order.paymentType = orderInfo.payment!!.type
        }

        // Tips are offered only when all of these hold: the order was not initially a pre-order,
        // DISPLAY_TIPS is enabled, init asked for tips, payment is CARD, the status is completed
        // and car data exists. The amount falls back to "0" when summaryCost is null.
        if (!isPreOrderInitially) {
            if (preferencesHelper.isPrefEnabled("DISPLAY_TIPS")) {
                if (withShowTips) {
                    if (order.paymentType == "CARD" && order.status == "completed") {
                        if (orderInfo.carData != null) {
                            viewState.showTips(
                                tipsValuesToTipsMapper.responseToCached(
                                    preferencesHelper.getText("TIPS_VALUES")
                                ),
                                order.summaryCost ?: "0"
                            )
                        }
                    }
                }
            }
        }
        // Read into a local before launching, so the coroutine works on this response's addresses.
        val address = orderInfo.address
        // Mapping and saving run on the IO dispatcher, and addressList and the view are updated
        // back on Main. The coroutine runs alongside the rest of this method, so showOrder below
        // can reach the view before the address list does.
        presenterScope.launch(Dispatchers.IO) {
            val list = addressItemToAddressMapper.responseToCachedList(address)
            orderRepository.updateAddressList(list, order.id)
            withContext(Dispatchers.Main) {
                addressList = list
                viewState.showAddressList(addressItemToAddressMapper.responseToCachedList(address), order)
            }
        }
        orderInfo.carData?.let {
            order.car = it.carDescription ?: ""
            order.driver = it.driverFio ?: ""

            // The photo source is fixed to the driver's photo
            when {
                "driver_photo" == "driver_photo" -> {
                    order.photo = it.driverPhoto ?: ""
                }
                "driver_photo" == "car_photo" -> {
                    order.photo = it.carPhoto ?: ""
                }
            }
        }

        // The merged order is saved before the view is told about it.
        updateOrder(order)

        // Rejection is offered only while the status is new, pre_order or car_assigned.
        viewState.showRejectButton(
            order.status == "new" || order.status == "pre_order" || order.status == "car_assigned"
        )
        viewState.showOrder(
            order,
            orderInfo.carData,
            orderInfo.currentOrderFine
        )
        viewState.showScreenState(ScreenState.Success())
    }

    /**
     * Lowercasing with Locale.ROOT keeps the type string the same on every device locale. Turkish
     * rules, for example, would change how "I" is lowercased.
     */
    fun sendTipForWorker(type: String, value: String) {
        orderRepository.sendTipForWorker(
            profile,
            orderId,
            type.toLowerCase(Locale.ROOT),
            value,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                // A result of 1 counts as sent. Any other value tells the view the tip failed and
                // shows the unknown-error warning.
                override fun onSuccess(result: Int) {
                    viewState.onTipsSent(result == 1)
                    if (result == 1) {
                        viewState.showScreenState(ScreenState.Success())
                    } else {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(R.string.error_unknown)
                            )
                        )
                    }
                }

                override fun onError(throwable: Throwable) {
                    viewState.showScreenState(
                        ScreenState.Warning(
                            context.getString(
                                ErrorUtils.getErrorDescription(
                                    throwable
                                )
                            )
                        )
                    )
                }

                override fun onPostExecute() {}
            })
    }

    fun rejectOrderRequest(statusId: String, comment: String) {
        orderRepository.rejectOrder(
            profile,
            statusId,
            comment,
            orderId,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                // On 1 the status is set to "rejected" and stored. Success is shown only when
                // setOrderStatus reports more than zero updated rows.
                override fun onSuccess(result: Int) {
                    when (result) {
                        1 -> {
                            order.status = "rejected"
                            if (orderRepository.setOrderStatus(order.orderId, order.status) > 0) {
                                viewState.showScreenState(ScreenState.Success(result))
                            }
                        }
                        else -> viewState.showScreenState(
                            ScreenState.Warning(context.getString(R.string.error_rejecting_order))
                        )
                    }
                }

                override fun onError(throwable: Throwable) {
                    // A QUEUE_IS_NOT_EXISTS error is reported as Success(1), like an accepted
                    // rejection, when writing the order's current status touches a row. Otherwise,
                    // and for any other error, a Warning with the mapped text is shown.
                    if ((throwable as ResponseError).info == "QUEUE_IS_NOT_EXISTS") {
                        if (orderRepository.setOrderStatus(
                                order.orderId,
                                order.status
                            ) > 0
                        ) {
                            viewState.showScreenState(ScreenState.Success(1))
                        } else {
                            viewState.showScreenState(
                                ScreenState.Warning(
                                    context.getString(
                                        ErrorUtils.getErrorDescription(
                                            throwable
                                        )
                                    )
                                )
                            )
                        }
                    } else {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(
                                    ErrorUtils.getErrorDescription(
                                        throwable
                                    )
                                )
                            )
                        )
                    }
                }

                override fun onPostExecute() {}
            })
    }

    /**
     * Returns "" when there is no city or the city has no phone.
     */
    fun getDispatcherPhone(): String {
        return city?.phone ?: ""
    }

    /**
     * Keeps the field and the stored copy in step by replacing one and writing the other.
     */
    private fun updateOrder(order: Order) {
        this.order = order
        orderRepository.updateOrder(order)
    }

    /**
     * detachView also runs when the view is recreated, for example on rotation, so dispose is
     * called on each detach and not only when the presenter is destroyed.
     */
    override fun detachView(view: DetailOrderView) {
        super.detachView(view)
        orderRepository.dispose()
    }
}
