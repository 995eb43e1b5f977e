/*
 * An Intent extras function for the shop screen. It opens the screen on the cart tab as called
 * from the provider screen, showing the provider block and passing the presenter's provider id.
 */
package com.braderel.pro.ui.main.provider

import android.content.Intent
import com.braderel.pro.R

internal class MainProviderShopCartExtras(
    private val activity: MainProviderActivity,
) : (Intent) -> Unit {

    override fun invoke(openActivity: Intent) {
        openActivity.putExtra("shop_screen_type", R.id.nav_cart)
        openActivity.putExtra("shop_screen_caller", "shop_screen_caller_provider")
        openActivity.putExtra("shop_screen_show_provider_block", true)
        openActivity.putExtra("provider_id", activity.presenter.providerId)
    }
}
