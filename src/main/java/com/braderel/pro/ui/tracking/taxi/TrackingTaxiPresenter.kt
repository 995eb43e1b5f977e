/*
 * Drives the taxi order tracking screen. init loads the cached order, its addresses and the
 * profile, then handleOrder applies each incoming OrderInfo: it maps it to an Order, pushes it to
 * the view and saves it in the background. init must run before handleOrder, because it sets
 * profile and the stored id that updateOrder puts on each mapped order. updateProfile can copy the
 * profile's payment settings into the held order and ask the view to send an update.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

class TrackingTaxiPresenter(
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val profileRepository: ProfileRepository,
    private val orderInfoToOrderMapper: OrderInfoToOrderMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<TrackingTaxiView>() {

    lateinit var orderId: String
    /**
     * Cached order's id from init; if no cached order exists it is the default Order() id.
     */
    private var id: Long = 0
    var order: Order? = null
    lateinit var profile: Profile
    var carData: CarData? = null
    var city: City? = null
    /**
     * Last status group shown; starts empty, so the first non-empty group is always shown.
     */
    private var orderStatus = ""
    /**
     * Keeps showAdditionalInfo to once per presenter.
     */
    var isAdditionalInfoShown = false

    var addressList: List<Address> = emptyList()

    fun init(orderId: String) {
        this.orderId = orderId

        // On the first call no order is held yet, so this only loads profile and city.
        updateProfile()
        val order = orderRepository.getOrder(orderId) ?: Order()
        this.id = order.id

        val addresses = orderRepository.getAddresses(order.id)
        addressList = addresses

        // Ripple applies only to statuses in STATUS_GROUP_WITH_RIPPLE.
        if (addresses.isNotEmpty()) viewState.showAddressList(addresses, BusinessConstants.STATUS_GROUP_WITH_RIPPLE.contains(order.status))
        if(!BusinessConstants.STATUSES_FINISHED.contains(order.status)) viewState.showMap(profile.map, order)
        this.order = order

        viewState.showContactButton(
            getCityContact().isNotEmpty() && preferencesHelper.getText("SHOW_CALL_BUTTON") == "0"
        )
    }

    /**
     * Reloads profile and city, then compares payment fields with the held order.
     */
    fun updateProfile(updateOrderPayment: Boolean = false) {
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)

        val order = this.order ?: return
        // Null pan or companyId counts as "", so a null pan matches an empty profile pan.
        if (order.paymentType == profile.paymentType
            && (order.pan ?: "") == profile.pan
            && (order.companyId ?: "") == profile.company
        )
            return
        // Without the flag a mismatch leaves the order unchanged and sends nothing.
        if(updateOrderPayment) {
            order.pan = profile.pan
            order.companyId = profile.company
            order.paymentType = profile.paymentType

            viewState.updateOrderRequest(order, addressList)
        }
    }

    fun handleOrder(orderInfo: OrderInfo) {
        carData = orderInfo.carData
        val order = orderInfoToOrderMapper.responseToCached(orderInfo)
        viewState.showHeaderNotifyText(false)
        this.order = order
        addressList = order.addresses
        // Additional info opens on the first order whose status is neither rejected nor new; the
        // statusId check runs only when that branch is skipped.
        if (order.status != "rejected" && order.status != "new" && isAdditionalInfoShown.not()) {
            viewState.showAdditionalInfo()
            isAdditionalInfoShown = true
        } else if (order.statusId == "135") {
            viewState.showHeaderNotifyText(true)
        }

        viewState.showCar(order.carObject)

        // Saves before the view calls below, but the writes run on IO, so the view is not kept
        // waiting.
        updateOrder(order)
        val ordersNeedNotToHideCar = arrayListOf(
            "new",
            "pre_order",
            "car_assigned"
        )
        viewState.showAddressList(order.addresses, BusinessConstants.STATUS_GROUP_WITH_RIPPLE.contains(order.status))
        viewState.showOrder(order, orderInfo.carData, orderInfo.predvPrice, orderInfo.realtimePrice)
        viewState.showChatButton(
            order.settings?.showOrderChat ?: false
                    && BusinessConstants.STATUSES_EXECUTING_WITH_DRIVER.contains(order.status)
        )
        viewState.showRejectButton(
            ordersNeedNotToHideCar.contains(order.status)
        )
        order.routeList?.let { viewState.showRouteLine(it) }
        // Status is sent only when the group changes, not on every update.
        if (orderStatus != orderInfo.statusGroup) {
            orderStatus = orderInfo.statusGroup
            viewState.showOrderStatus(orderStatus)
        }
    }

    fun getPaymentCompanyName(paymentId: String): String {
        return profileRepository.getPayment(paymentId)?.description.orEmpty()
    }

    /**
     * Driver phone comes first when non-empty, then the city's contacts; an empty list hides the
     * contact button in init.
     */
    fun getCityContact(): List<CityContact> {
        val list = mutableListOf<CityContact>()
        carData?.driverPhone?.let {
            if (it.isNotEmpty()) list.add(CityContact("", "", "CALL_DRIVER", it))
        }
        city?.cityId?.let {
            list.addAll(tenantRepository.getCityContacts(it))
        }
        return list
    }

    private fun updateOrder(order: Order) {
        order.id = id
        this.order = order
        // Both writes run in order in one coroutine, so addresses are stored before the order.
        presenterScope.launch(IO) {
            orderRepository.updateAddressList(order.addresses, id)
            orderRepository.updateOrderAsync(order)
        }
    }
}
