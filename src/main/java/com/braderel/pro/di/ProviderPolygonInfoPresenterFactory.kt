/*
 * Supplies Koin with a ProviderPolygonInfoPresenter built from the scope's Android context, four
 * repositories and a reverse-address mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Implementing Function2 over Scope and DefinitionParameters gives this object the shape of a Koin
 * definition lambda, so it can be passed where one is expected.
 */
internal object ProviderPolygonInfoPresenterFactory : Function2<Scope, DefinitionParameters, ProviderPolygonInfoPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ProviderPolygonInfoPresenter(
        context                    = scope.androidContext(),
        geoRepository              = scope.get(),
        shopRepository             = scope.get(),
        tenantRepository           = scope.get(),
        profileRepository          = scope.get(),
        reverseAddressToAddressMapper = scope.get()
    )
}
