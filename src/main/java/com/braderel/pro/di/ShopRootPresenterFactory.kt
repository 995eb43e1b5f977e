/*
 * Builds a ShopRootPresenter for Koin from the scope's Android context, four repositories and
 * mappers for provider items and provider addresses.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.shop.ShopRootPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ShopRootPresenterFactory : Function2<Scope, DefinitionParameters, ShopRootPresenter> {
    /**
     * androidContext needs an Android context registered when Koin started; without one this call
     * throws before the presenter exists.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ShopRootPresenter(
        context                      = scope.androidContext(),
        shopRepository               = scope.get(),
        orderRepository              = scope.get(),
        tenantRepository             = scope.get(),
        profileRepository            = scope.get(),
        providerItemToProviderMapper = scope.get(),
        providerAddressToAddressMapper = scope.get()
    )
}
