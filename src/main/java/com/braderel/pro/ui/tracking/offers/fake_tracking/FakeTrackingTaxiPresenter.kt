/*
 * Drives a taxi tracking screen from stored data and from incoming order updates. init must run
 * first: it loads profile, city, tariff and addresses, and shows the map and price. handleOrder
 * keeps each OrderInfo's price-offer settings and maps it to a cached Order on IO. It then saves
 * the order and updates the view on UI.
 */
package com.braderel.pro.ui.tracking.offers.fake_tracking

import android.content.Context
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class FakeTrackingTaxiPresenter constructor(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val orderInfoToOrderMapper: OrderInfoToOrderMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<FakeTrackingTaxiView>(){

    companion object {
        const val CODE_ORDER_UPDATE_SUCCESS = 1
        const val CODE_ORDER_UPDATE_CONTINUE = 300
        const val CODE_ORDER_UPDATE_ERROR = 0
    }

    /**
     * Set only in init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    var order: Order? = null
    var city: City? = null
    var offerPriceStep: String? = null
    var offerPriceReduction: String? = null
    var initialPrice: String? = null
    private var orderId: String? = null
    var offeredPrice: String = "0"
    var tariff: Tariff? = null
    var addressList: List<Address> = arrayListOf()

    fun init(orderId: String) {
        this.orderId = orderId
        profile = profileRepository.getProfile()
        city = tenantRepository.getCity(profile.cityId)

        var order = orderRepository.getOrder(orderId)

        // A missing stored order is replaced by a default Order, so the tariff lookup, address
        // lookup and map still run, and that default becomes the order field.
        if (order == null) {
            order = Order()
        }

        tariff = tenantRepository.getTariff(order.tariffId)

        val addressList = orderRepository.getAddresses(order.id)
        this.addressList = addressList
        if (addressList != null && addressList.isNotEmpty()) {
            viewState.showAddressList(addressList, BusinessConstants.STATUS_GROUP_WITH_RIPPLE.contains(order.status))
        }
        viewState.showMap(profile.map, order)

        this.order = order

        viewState.showOfferedPrice(RoundUtils.roundPrice(this.order?.summaryCost?.toDoubleOrNull()))
    }

    fun handleOrder(orderInfo: OrderInfo) {
        // These fields are copied synchronously before the coroutine starts. initialPrice falls
        // back to predvPrice, and all three keep their old values when priceOfferInfo is null.
        orderInfo.tariff?.priceOfferInfo?.let {
            offerPriceStep = it.bidStep
            offerPriceReduction = it.priceReduction
            initialPrice = it.initialPrice ?: orderInfo.predvPrice
        }

        presenterScope.launch(IO) {
            val order = orderInfoToOrderMapper.responseToCached(orderInfo)
            this@FakeTrackingTaxiPresenter.order = order

            addressList = order.addresses

            // The tariff is looked up only when init found none and the mapped order has a tariff
            // id.
            if (tariff == null && order.tariffId.isNotEmpty()) {
                tariff = tenantRepository.getTariff(order.tariffId)
            }

            orderRepository.updateOrderAsync(order)

            // View calls switch to the UI dispatcher. A statusId of "108" turns off the address
            // flag and passes true to the change-button state.
            withContext(UI) {
                viewState.showAddressList(order.addresses, order.statusId != "108")
                viewState.showChangeButtonState(order.statusId == "108")
                viewState.showRejectButton(BusinessUtils.checkIfCanRejectOrder(order.status))
                viewState.showOrder(order)

                viewState.showOfferedPrice(order.summaryCost)
            }
        }
    }

    /**
     * Returns an empty string when init has loaded no city or the city has no phone.
     */
    fun getDispatcherPhone(): String {
        return city?.phone ?: ""
    }
}
