/*
 * On click, starts ShopRootActivity with the extras from MainProviderShopCartExtras.
 */
package com.braderel.pro.ui.main.provider

import android.content.Intent
import android.view.View
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.util.ui.DebouncingClickListener

class MainProviderShopClickListener(
    private val mills: Long,
    private val activity: MainProviderActivity
): DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        // The provider id is read from the presenter when the extras are applied, at click time.
        val openActivity = Intent(activity, ShopRootActivity::class.java)
            .apply(MainProviderShopCartExtras(activity))
        activity.startActivity(openActivity)
        // Zero animation resources turn off the window transition for this launch.
        activity.overridePendingTransition(0,0)
    }
}
