/*
 * An Intent extras function that marks the opened screen as cargo by setting is_cargo to true.
 */
package com.braderel.pro.ui.main.provider

import android.content.Intent

internal object MainProviderCargoExtras : (Intent) -> Unit {

    override fun invoke(openActivity: Intent) {
        openActivity.putExtra("is_cargo", true)
    }
}
