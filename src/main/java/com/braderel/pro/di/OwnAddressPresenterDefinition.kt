/*
 * Builds an OwnAddressPresenter for Koin from the Android context, the tenant and profile
 * repositories and the reverse address mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.ui.own_addresses.OwnAddressPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OwnAddressPresenterDefinition : Function2<Scope, DefinitionParameters, OwnAddressPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OwnAddressPresenter {
        // The parameters argument is ignored, and the Android context must be registered with Koin
        // first. Lookups run in argument order, so the first missing type is the one reported.
        return OwnAddressPresenter(scope.androidContext(), scope.get<TenantRepository>(), scope.get<ProfileRepository>(), scope.get<ReverseAddressToAddressMapper>())
    }
}
