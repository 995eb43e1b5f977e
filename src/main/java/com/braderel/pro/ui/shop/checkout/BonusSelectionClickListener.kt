/*
 * On click, opens the bonus selection dialog, built from the activity's total cost and the
 * tariff's bonus data. When the user confirms, the presenter refreshes the bonus count, shows the
 * bonus and fetches the order price again.
 */
package com.braderel.pro.ui.shop.checkout

import android.view.View

import com.braderel.pro.ui.dialog.bonus_selection.BonusSelectionDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class BonusSelectionClickListener(
    private val mills: Long,
    private val activity: ShopCheckoutActivity
) :
    DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        val bonusData = activity.presenter.tariff.bonusData
        // No dialog opens without bonus data or while the stored dialog is showing, so repeated
        // clicks don't stack dialogs.
        if (bonusData != null && activity.dialogBonusSelection.isNotShowing()) {
            activity.dialogBonusSelection = BonusSelectionDialog(activity.totalCost, bonusData,
                object : BonusSelectionDialog.OnConfirmListener {
                    // bonusCount is not used; the presenter reloads the count itself.
                    override fun onConfirm(bonusCount: Int) {
                        activity.presenter.refreshBonusCount()
                        activity.presenter.showBonus()
                        activity.presenter.getOrderPrice()
                    }

                })
            activity.dialogBonusSelection?.show(activity.supportFragmentManager)
        }
    }
}
