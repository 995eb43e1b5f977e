/*
 * Builds a FavoriteListPresenter from the Android context, the shop, order and profile
 * repositories, and the ProductItemToProductMapper shared with the cart and catalog. It takes no
 * TenantRepository. Each factory lookup creates a new presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.ui.shop.favorite_list.FavoriteListPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FavoriteListPresenterDefinition : (Scope, DefinitionParameters) -> FavoriteListPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): FavoriteListPresenter {
        // scope.androidContext() throws unless a context was supplied at Koin startup.
        return FavoriteListPresenter(
            scope.androidContext(),
            scope.get<ShopRepository>(),
            scope.get<OrderRepository>(),
            scope.get<ProfileRepository>(),
            scope.get<ProductItemToProductMapper>()
        )
    }
}
