/*
 * Closes the address popup, if one exists, and opens the navigation drawer when the bound view is
 * clicked.
 */
package com.braderel.pro.ui.main.provider

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.braderel.pro.R
import com.braderel.pro.util.ui.DebouncingClickListener

class MainProviderAddressClickListener(
    private val mills: Long,
    private val activity: MainProviderActivity
): DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        activity.popupAddress?.dismiss()
        // The !! throws if the activity has no view with the drawer_layout id.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!.open()
    }
}
