/*
 * Constructs a ShopAddressListPresenter for Koin from the scope's Android context, four
 * repositories and the reverse-address mapper, all resolved from the same scope.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.address_shop_selection.fragment.ShopAddressListPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ShopAddressListPresenterFactory : Function2<Scope, DefinitionParameters, ShopAddressListPresenter> {
    /**
     * Arguments are named, so their order here need not match the constructor's parameter order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ShopAddressListPresenter(
        context                 = scope.androidContext(),
        profileRepository       = scope.get(),
        shopRepository          = scope.get(),
        tenantRepository        = scope.get(),
        orderRepository         = scope.get(),
        reverseAddressToAddressMapper = scope.get()
    )
}
