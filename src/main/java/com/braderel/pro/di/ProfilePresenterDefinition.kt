/*
 * Builds a ProfilePresenter for Koin from the Android context, the order, tenant and profile
 * repositories and the client profile mapper, all taken from the scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.ui.profile.ProfilePresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProfilePresenterDefinition : Function2<Scope, DefinitionParameters, ProfilePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfilePresenter {
        // The parameters argument is ignored and each call builds a new presenter. The arguments
        // are positional in constructor order, and any unregistered type makes the lookup throw.
        return ProfilePresenter(scope.androidContext(), scope.get<OrderRepository>(), scope.get<TenantRepository>(), scope.get<ProfileRepository>(), scope.get<ClientProfileToProfileMapper>())
    }
}
