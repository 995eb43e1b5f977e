/*
 * Builds an AddressEditPresenter from a Koin scope: the Android context comes from the scope, and
 * each repository is resolved by the type its named constructor parameter declares.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.own_addresses.address_edit.AddressEditPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AddressEditPresenterFactory : Function2<Scope, DefinitionParameters, AddressEditPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = AddressEditPresenter(
        context           = scope.androidContext(),
        tenantRepository  = scope.get(),
        profileRepository = scope.get()
    )
}
