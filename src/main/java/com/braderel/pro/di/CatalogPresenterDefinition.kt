/*
 * Builds a CatalogPresenter from the Koin scope: the Android context, the same four repositories
 * the cart uses, and four mappers. It is registered as a factory in MainModuleDefinition, so each
 * request gets its own presenter.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.ui.shop.catalog.CatalogPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CatalogPresenterDefinition : (Scope, DefinitionParameters) -> CatalogPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): CatalogPresenter {
        // Only ProductItemToProductMapper is shared with the cart definition. The provider and
        // section mappers are resolved here alone, so each needs its own registration before a
        // catalog presenter can be created. scope.androidContext() throws unless an Android
        // context was supplied when Koin started.
        return CatalogPresenter(
            scope.androidContext(),
            scope.get<ShopRepository>(),
            scope.get<OrderRepository>(),
            scope.get<TenantRepository>(),
            scope.get<ProfileRepository>(),
            scope.get<ProductItemToProductMapper>(),
            scope.get<ProviderItemToProviderMapper>(),
            scope.get<SectionWithProductResponseToSectionMapper>(),
            scope.get<SectionPropertiesToPropertyMapper>()
        )
    }
}
