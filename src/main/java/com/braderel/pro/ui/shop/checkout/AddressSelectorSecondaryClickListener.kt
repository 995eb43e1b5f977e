/*
 * A second click listener for the address selector that makes the same onAddressSelectorClicked
 * call, so both views act alike.
 */
package com.braderel.pro.ui.shop.checkout

import android.view.View

import com.braderel.pro.util.ui.DebouncingClickListener

class AddressSelectorSecondaryClickListener(
    private val mills: Long,
    private val activity: ShopCheckoutActivity
) :
    DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        activity.onAddressSelectorClicked()
    }
}
