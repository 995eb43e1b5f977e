/*
 * Wires a ShopCheckoutPresenter for Koin from the scope's Android context, four repositories, a
 * preferences helper and mappers for provider addresses and time intervals.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.shop.checkout.ShopCheckoutPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ShopCheckoutPresenterFactory : Function2<Scope, DefinitionParameters, ShopCheckoutPresenter> {
    /**
     * Each get infers its type from the parameter it fills; a new constructor parameter without a
     * default needs a matching line here.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ShopCheckoutPresenter(
        context                          = scope.androidContext(),
        profileRepository                = scope.get(),
        orderRepository                  = scope.get(),
        shopRepository                   = scope.get(),
        tenantRepository                 = scope.get(),
        preferencesHelper                = scope.get(),
        providerAddressToAddressMapper = scope.get(),
        timeIntervalToOrderTimeIntervalMapper = scope.get()
    )
}
