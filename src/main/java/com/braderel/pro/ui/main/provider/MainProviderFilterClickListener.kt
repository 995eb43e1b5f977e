/*
 * On click, opens a ProductFilterDialog seeded with the presenter's selected filter items and
 * sends the result to MainProviderFilterListener.
 */
package com.braderel.pro.ui.main.provider

import android.view.View
import com.braderel.pro.ui.dialog.product_filter.ProductFilterDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class MainProviderFilterClickListener(
    private val mills: Long,
    private val activity: MainProviderActivity
): DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        // Skips this while the stored dialog is still showing, and stores the new dialog so the
        // next click sees it.
        if (activity.dialogFilter.isNotShowing()) {
            activity.dialogFilter = ProductFilterDialog(
                selectedFilterItems = activity.presenter.selectedFilterItems,
                listener = MainProviderFilterListener(activity)
            ).also {
                it.show(activity.supportFragmentManager)
            }
        }
    }
}
