/*
 * Resolves the Android context and the profile and tenant repositories from the Koin scope and
 * hands them to a new LoginPresenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.login.LoginPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginPresenterFactory : Function2<Scope, DefinitionParameters, LoginPresenter> {
    /**
     * The profile repository goes to the parameter named repository. The lookups run in argument
     * order on every call, so a missing definition throws before the presenter exists.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = LoginPresenter(
        context = scope.androidContext(),
        repository = scope.get<ProfileRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
    )
}
