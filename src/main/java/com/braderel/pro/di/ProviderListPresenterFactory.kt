/*
 * Assembles a ProviderListPresenter for Koin from the scope's Android context plus four
 * repositories and two mappers resolved in that scope.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.shop.providers.ProviderListPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProviderListPresenterFactory : Function2<Scope, DefinitionParameters, ProviderListPresenter> {
    /**
     * Each get takes its type from the named parameter it fills; if any of the six types lacks a
     * Koin definition, creation fails here.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ProviderListPresenter(
        context                            = scope.androidContext(),
        profileRepository                  = scope.get(),
        shopRepository                     = scope.get(),
        tenantRepository                   = scope.get(),
        orderRepository                    = scope.get(),
        specializationItemToSpecializationMapper = scope.get(),
        providerItemToProviderMapper       = scope.get()
    )
}
