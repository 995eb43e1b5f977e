/*
 * Builds an AddressShopSelectionPresenter for Koin. It takes the Android context and the shop,
 * order and profile repositories from the resolving scope and passes them straight to the
 * constructor.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.address_shop_selection.AddressShopSelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AddressShopSelectionPresenterFactory : Function2<Scope, DefinitionParameters, AddressShopSelectionPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AddressShopSelectionPresenter {
        // Arguments are positional, so their order must follow the presenter constructor's
        // parameter list. Each call creates a new presenter around whatever instances the scope
        // resolves.
        return AddressShopSelectionPresenter(
            scope.androidContext(),
            scope.get(ShopRepository::class),
            scope.get(OrderRepository::class),
            scope.get(ProfileRepository::class)
        )
    }
}
