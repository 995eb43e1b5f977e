/*
 * An Intent extras function that puts the same fixed text as both url and title, and sets type to
 * web_view_request_url.
 */
package com.braderel.pro.ui.main.provider

import android.content.Intent

internal object MainProviderWebViewExtras : (Intent) -> Unit {

    override fun invoke(openActivity: Intent) {
        openActivity.putExtra("url", "Отсутствует")
        openActivity.putExtra("title", "Отсутствует")
        openActivity.putExtra(
            "type",
            "web_view_request_url"
        )
    }
}
