/*
 * Creates a TipsConfirmationPresenter from the Android context registered with Koin and the
 * ProfileRepository found in the scope. Each invocation returns a fresh presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.tips_confirmation.TipsConfirmationPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TipsConfirmationPresenterFactory : Function2<Scope, DefinitionParameters, TipsConfirmationPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TipsConfirmationPresenter {
        return TipsConfirmationPresenter(
            scope.androidContext(),
            scope.get(ProfileRepository::class)
        )
    }
}
