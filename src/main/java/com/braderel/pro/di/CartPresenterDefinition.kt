/*
 * Builds a CartPresenter from the Koin scope it is given: the Android context, four repositories
 * and two product mappers. MainModuleDefinition registers this object as a factory, so each lookup
 * of CartPresenter runs invoke again and returns a new presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.DeliveryTypeStrToDeliveryTypeMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.ui.shop.cart.CartPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CartPresenterDefinition : (Scope, DefinitionParameters) -> CartPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): CartPresenter {
        // Arguments are positional and must follow the constructor's parameter order. Each
        // scope.get throws if its type has no definition in the running container.
        return CartPresenter(
            scope.androidContext(),
            scope.get<ShopRepository>(),
            scope.get<OrderRepository>(),
            scope.get<TenantRepository>(),
            scope.get<ProfileRepository>(),
            scope.get<ProductItemToProductMapper>(),
            scope.get<DeliveryTypeStrToDeliveryTypeMapper>()
        )
    }
}
