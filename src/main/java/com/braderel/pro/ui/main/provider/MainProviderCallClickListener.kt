/*
 * On click, shows a CallDialog that lists the presenter's city contacts, with onlyCalls set to
 * false. The chosen contact goes to a MainProviderCallReceiver bound to the same activity.
 */
package com.braderel.pro.ui.main.provider

import android.view.View
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class MainProviderCallClickListener(
    private val mills: Long,
    private val activity: MainProviderActivity
): DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        val dialog = CallDialog(
            typeList = activity.presenter.getCityContact(),
            onlyCalls = false,
            listener = MainProviderCallReceiver(activity)
        )

        dialog.show(activity.supportFragmentManager)
    }
}
