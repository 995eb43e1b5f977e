/*
 * Applies a finished comment dialog by storing the comment and the addresses in the activity. It
 * then replaces the presenter's order with the one the activity returns and redraws it, so the
 * presenter and the screen show the same order.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.dialog.order_comment.OrderCommentDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity

class CommentUpdateListener (private val activity: StepOrderActivity, private val fragment: OrderCreationFragment) :
    OrderCommentDialog.OnCommentUpdatedListener {
    override fun onOrderClarificationDone(comment: String, addressList: List<Address>) {
        val order = activity.updateOrderComment(comment)
        activity.updateAddressList(addressList)
        fragment.presenter.order = order
        fragment.showOrder(order)
    }
}
