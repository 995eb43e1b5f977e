package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.tenant.City
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the contact button's visibility from the detected city; an empty contact list always hides
 * it.
 */
internal class MainProviderPresenterShowContactButton(
    private val presenter: MainProviderPresenter,
    private val detectedCity: City
) : suspend (CoroutineScope) -> Unit {

    // The button needs city contacts and must not be switched off by the "2" setting
    override suspend fun invoke(scope: CoroutineScope) =
        presenter.viewState.showContactButton(
            detectedCity.contactList.isNotEmpty() &&
                    presenter.preferencesHelper.getText("SHOW_CALL_BUTTON") != "2"
        )
}
