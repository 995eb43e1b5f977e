/*
 * On click, opens the interval selection dialog, stores it in the activity's dialogTimeSelection
 * and gives it a listener that passes everything to the presenter. The dialog reads the order
 * addresses, provider, summary cost and cart list through this listener. It reports the chosen
 * interval back through onIntervalSelected.
 */
package com.braderel.pro.ui.shop.checkout

import android.view.View

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.ui.dialog.date_interval_selection.IntervalSelectionDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class TimeSelectionClickListener(
    private val mills: Long,
    private val activity: ShopCheckoutActivity
) :
    DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        // A new dialog is built only when the stored one isn't showing, so a second click doesn't
        // open another on top.
        if (activity.dialogTimeSelection.isNotShowing()) {
            activity.dialogTimeSelection = IntervalSelectionDialog(
                object : IntervalSelectionDialog.IntervalSelectorListener {

                    override fun onIntervalSelected(item: OrderTimeInterval) {
                        activity.presenter.onIntervalSelected(item)
                    }

                    override fun getOrderAddresses(): List<Address> {
                        return activity.presenter.getOrderAddresses()
                    }

                    override fun getProvider(): Provider {
                        return activity.presenter.getProvider()
                    }

                    override fun getSummaryCost(): String {
                        return activity.presenter.getSummaryCost()
                    }

                    // cartList is read as a presenter property, while the other values come from
                    // presenter methods.
                    override fun getCartList(): List<CartItem> {
                        return activity.presenter.cartList
                    }

                }
            )
            activity.dialogTimeSelection?.show(activity.supportFragmentManager)
        }
    }
}
