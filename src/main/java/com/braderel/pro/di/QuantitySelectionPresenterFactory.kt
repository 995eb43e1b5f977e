/*
 * Creates a QuantitySelectionPresenter from the scope's Android context and its ProfileRepository.
 * The object has the two-argument function shape Koin uses for definitions, so it can be passed
 * where a definition lambda is expected.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.quantity_selection.QuantitySelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object QuantitySelectionPresenterFactory : Function2<Scope, DefinitionParameters, QuantitySelectionPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): QuantitySelectionPresenter {
        return QuantitySelectionPresenter(
            scope.androidContext(),
            scope.get(ProfileRepository::class)
        )
    }
}
