package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.repository.order.OrderRepository
import java.util.UUID
import moxy.MvpPresenter

class MainProviderPresenter(
    private val orderRepository: OrderRepository
) : MvpPresenter<MainProviderView>() {

    var tariffId: String? = null
    lateinit var order: Order
    
    /**
     * Creates a temporary order, fills in its bonus, uuid, type and tariff,
     * and stores it as the current order.
     */
    private suspend fun prepareTempOrder() {
    	val orderId = orderRepository.insertOrderAsync(Order("temp"))
    	// If the inserted row can't be read back, order stays unset.
    	orderRepository.getOrder(orderId)?.let { order ->
    		if(profile.paymentBonus == 1) order.bonus = profile.bonusValue
    		order.uuid = UUID.randomUUID().toString()
    		order.orderType = "SHOP"
    		// A null tariffId is stored as an empty string.
    		order.tariffId = tariffId ?: ""
    		updateOrder(order)
    	}
    }
    
    private suspend fun updateOrder(order: Order) {
    	this.order = order
    	orderRepository.updateOrderAsync(order)
    }
    
    /**
     * Check this before reading order, since reading the lateinit property before updateOrder runs
     * throws UninitializedPropertyAccessException.
     */
    val isOrderInitialized : Boolean get() = ::order.isInitialized
}
