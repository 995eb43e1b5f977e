/*
 * Loads the profile and the temporary order once, when the first view attaches, and sends the
 * order to the view; a missing order is only logged. updateOrderComment changes the comment on the
 * held order, stores it through the repository under the order id, and shows the order again.
 */
package com.braderel.pro.ui.dialog.order_comment

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import moxy.MvpPresenter
import timber.log.Timber

class OrderCommentPresenter(
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<OrderCommentView>() {

    var profile: Profile? = null
    var order: Order? = null

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        order = orderRepository.getTempOrder()

        order?.let {
            viewState.showOrder(it)
        } ?: Timber.e("Order is null!")
    }

    fun updateOrderComment(comment: String) {
        // Does nothing when no order was loaded.
        order?.also { currentOrder ->
            currentOrder.comment = comment
            orderRepository.setOrderComment(currentOrder.id, comment)
            viewState.showOrder(currentOrder)
        }
    }
}
