/*
 * Drives an order-creation screen. It holds the order, tariff, profile and address list being
 * edited, pushes them to the Moxy view state, and submits or prices the order through the order
 * repository. init must run first, because it assigns the lateinit order and tariff and loads the
 * profile that most other methods read. Creation reports back through a callback listener:
 * failures become a retry dialog or a warning, and success stores the server's identifiers and
 * then either waits for prepayment or starts tracking. Pricing and promo saving run as coroutines
 * on the IO dispatcher, and view updates switch back to the UI dispatcher.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.order.CreateOrderResult
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.business.BusinessUtils

import io.reactivex.disposables.Disposable

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The dispatchers are constructor parameters with defaults, so other dispatchers can be passed in
 * place of IO and Main.
 */
class OrderCreationPresenter(
        private val context: Context,
        private val orderRepository: OrderRepository,
        private val profileRepository: ProfileRepository,
        private val tenantRepository: TenantRepository,
        private val IO: CoroutineDispatcher = Dispatchers.IO,
        private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<OrderCreationView>() {

    lateinit var tariff: Tariff
    lateinit var profile: Profile
    lateinit var order: Order
    /**
     * Computed once, on first read, from profile.balanceCurrency, so reading it before init
     * throws. A later refreshProfile or updateProfile does not change the cached symbol.
     */
    val currency: String by lazy { BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency) }

    /**
     * Replaced by init and updateAddresses rather than edited in place; createOrder sends a copy
     * of it.
     */
    var addressList: MutableList<Address> = ArrayList()
    /**
     * Holds the running price request so that orderPriceRequest can cancel it before starting a
     * new one.
     */
    private var orderPriceJob: Job? = null

    /**
     * Assigns all lateinit state and loads the profile before anything is shown, so later calls
     * can read order, tariff and profile.
     */
    fun init(order: Order, tariff: Tariff, addressList: MutableList<Address>) {
        this.order = order
        this.tariff = tariff
        this.addressList = addressList
        this.profile = fetchProfile()
        viewState.showOrder(order)
        viewState.showTariff(tariff)
        viewState.updateAddressBlock(addressList)
    }

    /**
     * Needs tariff to be assigned and returns a mutable copy of that tariff's options.
     */
    private fun getOptions(): MutableList<TariffOption> {
        return tenantRepository.getTariffOptionList(tariff.tariffId).toMutableList()
    }

    /**
     * Rereads the profile from the repository, like updateProfile does.
     */
    fun refreshProfile() {
        this.profile = fetchProfile()
    }

    private fun fetchProfile() = profileRepository.getProfile()

    fun createOrder(context: Context,
                    price: String?,
                    quantity: String?,
                    requirePayment: Boolean) {

        // Only the offered price, unit quantity and prepayment flag vary per call; every other
        // optional field is sent as null.
        orderRepository.createOrderRequest(
                context = context,
                order = order,
                timeInterval = null,
                profile = profile,
                tariff = tariff,
                addressList = addressList.toMutableList(),
                promoCode = null,
                isPrepaymentRequired = requirePayment,
                passenger = order.passenger,
                cartList = null,
                cartCost = null,
                deliveryType = null,
                addressId = null,
                unitQuantity = quantity,
                intercom = null,
                offeredPrice = price,
                listener = object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {
                        // The loading state is replaced by a Warning on ResponseError and on
                        // unknown errors, or by Success in startTracking.
                        viewState.showScreenState(ScreenState.Loading)
                    }

                    override fun onPostExecute() {
                    }

                    override fun onError(throwable: Throwable) {
                        if (throwable is IOException) {
                            // Repeating calls createOrder again with the same price, quantity and
                            // payment flag.
                            viewState.showNetworkErrorDialog(object : RequestStatusListener {
                                override fun onRepeat() {
                                    createOrder(context, price, quantity, requirePayment)
                                }
                            })
                        } else if (throwable is ResponseError) {
                            val error: String
                            // For this code the message shows the earliest allowed time, which is
                            // now plus minPreOrderTime minutes. For example, at 14:50 with 30
                            // minutes it shows 15:20. The tariff is looked up by order.tariffId,
                            // and if it is not found the generic description is used.
                            if (throwable.info == "BAD_MIN_PRE_ORDER_TIME_TARIFF") {
                                val tariff = tenantRepository.getTariff(order.tariffId)
                                if (tariff != null) {
                                    val date: Calendar = Calendar.getInstance()
                                    date.add(Calendar.MINUTE, tariff.minPreOrderTime.toInt())
                                    error = context.getString(R.string.error_bad_min_time_tariff_specific,
                                            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date.time))
                                } else {
                                    error = context.getString(ErrorUtils.getErrorDescription(throwable))
                                }
                            } else {
                                error = context.getString(ErrorUtils.getErrorDescription(throwable))
                            }

                            viewState.showScreenState(ScreenState.Warning(error))
                        } else {
                            viewState.showScreenState(
                                    ScreenState.Warning(
                                            context.getString(R.string.error_internal)
                                    )
                            )
                        }
                    }

                    override fun onSuccess(result: CreateOrderResult) {
                        // The offered price goes into summaryCost and stays null when none was
                        // offered; startTracking and requestOrderInfo later use it to pick
                        // TAXI_OFFERED or TAXI.
                        order.orderId = result.orderId.toString()

                        order.summaryCost = price

                        // The order is saved before branching, so the prepayment path also keeps
                        // the new orderId.
                        updateOrder(order)

                        //ожидание предоплаты заказа
                        if (result.waitingForPrepayment != null && result.waitingForPrepayment == 1) {
                            // The view starts checking the order's status; requestOrderInfo
                            // handles the outcome.
                            viewState.initCheckingOrderInfo(true, false)
                        } else {
                            order.status = result.type
                            order.orderNumber = result.orderNumber ?: ""
                                // Here the type comes from the price argument itself, not from
                                // summaryCost.
                                order.orderType = if (price != null) "TAXI_OFFERED" else "TAXI"

                            updateOrder(order)
                            // Once the order is accepted, the checked car models are cleared for
                            // every tariff, not just the current one.
                            resetAllCheckedCarModelList()
                            startTracking()
                        }
                    }

                }
        )
    }

    fun updateProfile() {
        profile = profileRepository.getProfile()
    }

    fun orderPriceRequest(context: Context) {
        // Cancelling first means only the newest request can update the view, for example when two
        // address edits come in quickly.
        orderPriceJob?.cancel()
        orderPriceJob = presenterScope.launch(IO) {
            when (val response = orderRepository.orderPriceRequest(
                    context = context,
                    order = order,
                    timeInterval = null,
                    profile = profile,
                    addressList = addressList,
                    passenger = order.passenger
            )) {
                is RequestResult.Success -> {
                    // A response with no result or no costResult ends the coroutine without
                    // touching the view.
                    val result = response.data.result ?: return@launch
                    val costResult = result.costResult ?: return@launch

                    // View calls must run on the UI dispatcher, because this coroutine runs on IO.
                    withContext(UI) {
                        viewState.updateAddressBlock(addressList)
                        viewState.showOrderSummaryData(costResult.summaryCost, costResult.promoActive)
                    }
                }
                is RequestResult.Warning -> {
                }
                is RequestResult.Error -> {
                    // Errors are only recorded to Crashlytics, and a Warning result is ignored, so
                    // the view keeps its last summary.
                    FirebaseCrashlytics.getInstance().recordException(response.throwable)
                }
            }

        }
    }

    fun requestOrderInfo() {
        // Asks for the status of the created order without a route line; orderType defaults to
        // TAXI when it is unset.
        orderRepository.requestOrderInfo(
                profile = profile,
                withRouteLine = false,
                orderId = order.orderId,
                orderType = order.orderType ?: "TAXI",
                listener = object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {}

                    override fun onPostExecute() {}

                    override fun onError(throwable: Throwable) {
                        // A failure here is only printed, and the view gets no update.
                        throwable.printStackTrace()
                    }

                    override fun onSuccess(result: OrderInfo) {
                        // A rejected order stops the checking with (false, false) and shows the
                        // creation warning.
                        if (result.statusGroup == "rejected") {
                            viewState.initCheckingOrderInfo(false, false)
                            // A fresh UUID, so the next creation is a new order, not this one again.
                            order.uuid = UUID.randomUUID().toString()
                            // The new UUID is stored under the local order.id, and the !! holds
                            // because the line above just assigned it.
                            orderRepository.setOrderUUID(order.id, order.uuid!!)
                            viewState.showOrderCreationWarning()
                        } else {
                            // Only a value of 0 fills in the order and finishes checking with
                            // (false, true); any other value leaves both unchanged.
                            if (result.waitingPrepayment == 0) {
                                order.status = result.statusGroup
                                order.orderId = result.orderId.toString()
                                order.orderNumber = result.orderNumber ?: ""
                                order.orderType = if (order.summaryCost != null) "TAXI_OFFERED" else "TAXI"

                                viewState.initCheckingOrderInfo(
                                        false,
                                        true
                                )
                            }
                        }
                    }

                }
        )
    }

    /**
     * Joins the selected option names with ", " between them and no trailing separator; for
     * example, A, B, C becomes "A, B, C", and an empty list gives "".
     */
    fun getTariffOptionNames(tariffId: String): String {
        val optionList = tenantRepository.getSelectedTariffOptionList(tariffId)
        val sb = StringBuilder()
        var count = 0
        for (option in optionList) {
            sb.append(option.name)
            // The separator is added only before the last element, so none follows the final name.
            if (count < optionList.size - 1) {
                sb.append(", ")
            }

            count++
        }
        return sb.toString()
    }

    fun isCarFilerSizeEmpty(): Boolean {
        // True when no car models are checked for the current tariff.
        return tenantRepository.getCheckedCarModelList(tariff.tariffId).isEmpty()
    }

    fun resetCheckedCarModelList() {
        tenantRepository.resetCheckedCarModelList(tariff.tariffId)
    }

    fun resetAllCheckedCarModelList() {
        tenantRepository.resetAllCheckedCarModelList()
    }

    /**
     * Builds "brand model" entries for the current tariff's checked models, joined by ", ", in the
     * same way getTariffOptionNames joins names.
     */
    fun getCheckedCarModelNames(): String {
        val sb = StringBuilder()
        val carModelList = tenantRepository.getCheckedCarModelList(tariff.tariffId)
        var count = 0
        for (model in carModelList) {
            sb.append(model.brand)
            sb.append(" ")
            sb.append(model.model)
            if (count < carModelList.size - 1) {
                sb.append(", ")
            }

            count++
        }

        return sb.toString()
    }


    fun startTracking() {
        // The screen state is set to Success before the view is told to start tracking.
        viewState.showScreenState(ScreenState.Success())
        // The type is derived again from summaryCost, so it matches the type set in createOrder
        // and requestOrderInfo.
        val type = if (order.summaryCost != null) {
            "TAXI_OFFERED"
        } else {
            "TAXI"
        }

        viewState.startTracking(order.orderId, order.orderNumber, type, order.status, order.summaryCost)
    }


    //обновить заказ
    fun updateOrder(order: Order) {
        // The order is persisted first and then shown.
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }

    //сетим обновленный список адресов, убирая дубликаты по хэшу
    fun updateAddresses(addressList: MutableList<Address>) {
        // order.addresses keeps the list exactly as passed, duplicates included; only the
        // presenter's addressList is filtered.
        order.addresses = addressList

        val set = HashSet<Any>()
        val newList: MutableList<Address> = ArrayList()
        for (address in addressList) {
            // add returns false for a hash that was already seen, so the first address with each
            // hash is kept in its original order; for example, hashes a, b, a keep the first two.
            if (set.add(address.hash)) {
                newList.add(address)
            }
        }

        this.addressList = newList
        viewState.updateAddressBlock(this.addressList)
    }

    //обновить комментарий к заказу
    fun updateOrderComment(comment: String) {
        order.comment = comment
        // The comment is saved under the order's local id, apart from the full updateOrder save.
        orderRepository.setOrderComment(order.id, comment)
        viewState.showOrder(order)
    }

    fun getLastAddress(): Address? {
        return orderRepository.getLastAddress(order.id)
    }

    fun setOrderPromo(promo: String) {
        presenterScope.launch(IO) {
            // order.promo is assigned only after the repository call returns, and that assignment
            // runs on the IO dispatcher.
            orderRepository.setOrderPromo(order.id, promo)
            order.promo = promo
        }
    }

    /**
     * True when the repository's check of the current tariff's options returns a non-empty list.
     */
    fun checkRequiredOptions() =
            orderRepository.checkRequiredOptions(getOptions()).isNotEmpty()

}
