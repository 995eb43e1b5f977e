/*
 * Builds a ProductDialogPresenter for Koin from the Android context, the profile, shop and order
 * repositories, and the mapper that turns provider item results into products.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProviderItemResultToProductMapper
import com.braderel.pro.ui.shop.product.ProductDialogPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProductDialogPresenterDefinition: Function2<Scope, DefinitionParameters, ProductDialogPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProductDialogPresenter {
        // The parameters argument is ignored, so nothing per call, such as a product, reaches the
        // presenter through this definition. The five lookups run left to right.
        return ProductDialogPresenter(scope.androidContext(), scope.get<ProfileRepository>(), scope.get<ShopRepository>(), scope.get<OrderRepository>(), scope.get<ProviderItemResultToProductMapper>())
    }
}
