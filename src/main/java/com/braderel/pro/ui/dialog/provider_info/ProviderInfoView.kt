/*
 * View contract for the provider info dialog, with showProvider delivered once.
 */
package com.braderel.pro.ui.dialog.provider_info

import com.braderel.pro.data.model.shop.Provider
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProviderInfoView : MvpView {
    @OneExecution
    fun showProvider(provider: Provider)
}
