/*
 * Builds a BrowseViewModel from the Koin scope, giving it the Android context and the profile and
 * tenant repositories. Because the object is a function of a scope and its parameters, it can be
 * passed wherever Koin expects a definition function.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.other.browse.BrowseViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BrowseViewModelFactory : Function2<Scope, DefinitionParameters, BrowseViewModel> {
    /**
     * Each call returns a new view model. If the Android context was never registered, or a
     * repository has no definition, the lookup throws and nothing is built.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = BrowseViewModel(
        context = scope.androidContext(),
        profileRepository = scope.get<ProfileRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
    )
}
