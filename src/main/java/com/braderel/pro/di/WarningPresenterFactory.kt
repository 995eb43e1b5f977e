/*
 * A Koin definition function that gives WarningPresenter the Koin context and the shared
 * ProfileRepository.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.warning.WarningPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the warning dialog presenter; definition parameters are unused.
 */
object WarningPresenterFactory : Function2<Scope, DefinitionParameters, WarningPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WarningPresenter {
        // ProfileRepository is a single, so the warning dialog and other screens read the same
        // profile state.
        return WarningPresenter(scope.androidContext(), scope.get<ProfileRepository>())
    }
}
