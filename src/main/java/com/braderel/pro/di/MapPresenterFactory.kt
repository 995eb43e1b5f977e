/*
 * Creates a MapPresenter from the Koin scope with the Android context, the geo, shop, order,
 * tenant and profile repositories, and the reverse-address mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.ui.map.MapPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapPresenterFactory : Function2<Scope, DefinitionParameters, MapPresenter> {
    /**
     * The same ReverseAddressToAddressMapper type is requested by MainPresenterFactory and
     * MainProviderPresenterFactory. All three presenters therefore follow one definition's
     * instance policy, and changing that definition affects them together.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MapPresenter(
        context = scope.androidContext(),
        geoRepository = scope.get<GeoRepository>(),
        shopRepository = scope.get<ShopRepository>(),
        orderRepository = scope.get<OrderRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
        profileRepository = scope.get<ProfileRepository>(),
        reverseAddressToAddressMapper = scope.get<ReverseAddressToAddressMapper>(),
    )
}
