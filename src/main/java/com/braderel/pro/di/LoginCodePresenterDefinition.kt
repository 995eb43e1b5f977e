/*
 * Builds a LoginCodePresenter from the Android context, the profile, login and tenant
 * repositories, PreferencesHelper and AcceptProfileToProfileMapper. LoginRepository is resolved
 * only by this definition, so it must be registered before the login code screen can get its
 * presenter. Each request creates a new presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.AcceptProfileToProfileMapper
import com.braderel.pro.ui.login.code.LoginCodePresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginCodePresenterDefinition : (Scope, DefinitionParameters) -> LoginCodePresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): LoginCodePresenter {
        // Argument order must match the constructor; each scope.get throws if its type is missing.
        return LoginCodePresenter(
            scope.androidContext(),
            scope.get<ProfileRepository>(),
            scope.get<LoginRepository>(),
            scope.get<TenantRepository>(),
            scope.get<PreferencesHelper>(),
            scope.get<AcceptProfileToProfileMapper>()
        )
    }
}
