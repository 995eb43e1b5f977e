/*
 * Keeps the temporary order being built across the step screens and writes each edit through to
 * OrderRepository. init must run first, because order is lateinit and both tariff and the
 * addressList getter read it. Address updates run on the IO dispatcher in presenterScope. The
 * other update methods change the in-memory order, persist on the caller's thread, and return that
 * same instance.
 */
package com.braderel.pro.ui.main.taxi.step_creation

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

class StepOrderPresenter(
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<StepOrderView>() {
    lateinit var order: Order
    val profile: Profile by lazy { profileRepository.getProfile() }
    val tariff: Tariff by lazy {
        // Throws when the temp order's tariffId has no tariff. Because it is lazy, it is looked up
        // once, so order must already be set on first access.
        tenantRepository.getTariff(order.tariffId) ?: throw IllegalArgumentException("Tariff is null")
    }

    // Reads always come from the repository; writes deduplicate by hash and persist in the background
    var addressList: List<Address> = ArrayList()
        get() = orderRepository.getAddresses(order.id)
        set(value) {
            presenterScope.launch(IO) {
                // distinctBy keeps the first address for each hash, so [A(h1), B(h2), C(h1)]
                // becomes [A, B].
                val list = value.distinctBy { it.hash }
                field = list
                orderRepository.updateAddressList(field, order.id)
            }
        }

    fun init() {
        order = orderRepository.getTempOrder() ?: throw IllegalArgumentException("Order is not created")
    }

    fun updateAddressList(addressList: List<Address>) {
        presenterScope.launch(IO) {
            orderRepository.updateAddressList(addressList.distinctBy { it.hash }, order.id)
        }
    }

    fun updateOrderPassenger(passenger: Passenger?): Order {
        order.passenger = passenger
        // A null passenger only clears the field in memory and writes nothing to the repository.
        passenger?.let { orderRepository.upsertPassenger(it, order.id) }
        return order
    }

    fun updateOrderComment(comment: String): Order {
        order.comment = comment
        orderRepository.setOrderComment(order.id, comment)
        return order
    }

    fun updateOrderTime(orderTime: String): Order {
        order.orderTime = orderTime
        orderRepository.setOrderTime(order.id, orderTime)
        return order
    }

    fun updatePaymentType(paymentType: String?): Order {
        order.paymentType = paymentType
        // Unlike comment and time, the payment type is persisted by saving the whole order.
        orderRepository.updateOrder(order)
        return order
    }
}
