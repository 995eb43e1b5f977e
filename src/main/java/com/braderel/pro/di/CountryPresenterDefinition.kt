/*
 * Builds a CountryPresenter from the Android context and the ProfileRepository held in the Koin
 * scope. MainModuleDefinition registers it as a factory, so every request creates a new instance.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.other.country.CountryPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CountryPresenterDefinition : (Scope, DefinitionParameters) -> CountryPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): CountryPresenter {
        return CountryPresenter(
            scope.androidContext(),
            scope.get<ProfileRepository>()
        )
    }
}
