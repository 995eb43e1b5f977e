/*
 * Builds MainProviderPresenter, the widest wiring in this package. It resolves seventeen arguments
 * from the Koin scope: the Android context, five repositories (profile, shop, geo, order, tenant),
 * PreferencesHelper and ten mappers for stories, news, products, providers, addresses, sections,
 * section properties and specializations. Several of these types are also requested by other
 * factories here, such as ReverseAddressToAddressMapper, NewsItemToNewsMapper and most
 * repositories. Any change to their Koin definitions therefore reaches this presenter too.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.data.storage.mappers.tenant.StoryListMapper
import com.braderel.pro.ui.main.provider.MainProviderPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Every invoke call repeats all seventeen lookups. The cost of building the presenter depends on
 * how those dependencies are defined: factory-defined ones are created again each time, and
 * single-defined ones are reused.
 */
internal object MainProviderPresenterFactory : Function2<Scope, DefinitionParameters, MainProviderPresenter> {
    /**
     * ReverseAddressToAddressMapper and ProviderAddressToAddressMapper are distinct types resolved
     * separately. Each needs its own definition, and one cannot stand in for the other unless a
     * definition is bound to both types. Because the arguments are named, reordering these lines
     * does not change which value reaches which parameter.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MainProviderPresenter(
        context = scope.androidContext(),
        profileRepository = scope.get<ProfileRepository>(),
        shopRepository = scope.get<ShopRepository>(),
        geoRepository = scope.get<GeoRepository>(),
        orderRepository = scope.get<OrderRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
        preferencesHelper = scope.get<PreferencesHelper>(),
        storyListMapper = scope.get<StoryListMapper>(),
        newsItemToNewsMapper = scope.get<NewsItemToNewsMapper>(),
        productItemToProductMapper = scope.get<ProductItemToProductMapper>(),
        providerItemToProviderMapper = scope.get<ProviderItemToProviderMapper>(),
        reverseAddressToAddressMapper = scope.get<ReverseAddressToAddressMapper>(),
        providerAddressToAddressMapper = scope.get<ProviderAddressToAddressMapper>(),
        sectionResponseToSectionMapper = scope.get<SectionResponseToSectionMapper>(),
        sectionPropertiesToPropertyMapper = scope.get<SectionPropertiesToPropertyMapper>(),
        specializationItemToSpecializationMapper = scope.get<SpecializationItemToSpecializationMapper>(),
        sectionWithProductResponseToSectionMapper = scope.get<SectionWithProductResponseToSectionMapper>(),
    )
}
