/*
 * Text watcher that sends the field's text to the presenter's updateAddressField under the key
 * "apt".
 */
package com.braderel.pro.ui.shop.checkout

import android.text.Editable
import android.text.TextWatcher

class AptTextWatcher(private val activity: ShopCheckoutActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * The whole current text is sent each time, not only the changed range.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        activity.presenter.updateAddressField("apt", text.toString())
    }

}
