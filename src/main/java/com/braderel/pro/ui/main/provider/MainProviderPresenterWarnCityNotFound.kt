/*
 * Shows a snackbar saying the address is outside the delivery zone, unless a shared flag says the
 * city was found.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterWarnCityNotFound(
    private val isCityFound: Ref.BooleanRef,
    private val presenter: MainProviderPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is a shared mutable box read at invoke time, so changes made after construction
        // count.
        if (!isCityFound.element) presenter.viewState.showSnackbar(presenter.context.getString(R.string.address_is_not_in_delivery_zone))
    }
}
