/*
 * Text watcher that sends the order comment's text to the presenter's updateOrderComment on each
 * change.
 */
package com.braderel.pro.ui.shop.checkout

import android.text.Editable
import android.text.TextWatcher

class OrderCommentTextWatcher(private val activity: ShopCheckoutActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * The whole current text is sent each time, not only the edited range.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        activity.presenter.updateOrderComment(text.toString())
    }

}
