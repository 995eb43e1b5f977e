/*
 * Builds a DateSelectionPresenter from the Android context, the ProfileRepository and the
 * OrderRepository. Note the order: the profile repository comes before the order repository. Each
 * factory lookup creates a new presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.date_selection.DateSelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DateSelectionPresenterDefinition : (Scope, DefinitionParameters) -> DateSelectionPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): DateSelectionPresenter {
        // Argument order must match DateSelectionPresenter's constructor.
        return DateSelectionPresenter(
            scope.androidContext(),
            scope.get<ProfileRepository>(),
            scope.get<OrderRepository>()
        )
    }
}
