/*
 * Wires MainPresenter from ten Koin lookups: the Android context, four repositories,
 * PreferencesHelper and four mappers for car, tariff, tariff-group and reverse-address types. The
 * factory keeps no state; whether each dependency is shared or new is decided by that dependency's
 * own Koin definition.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.CarItemToCarMapper
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffGroupResponseToTariffGroupMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.ui.main.taxi.fragments.MainPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * A single stateless object serves every resolution, so all mutable state lives in the presenter
 * it returns.
 */
internal object MainPresenterFactory : Function2<Scope, DefinitionParameters, MainPresenter> {
    /**
     * Every argument is named. A new constructor parameter without a default will not compile
     * until a matching lookup is added here, and each added type must also have a definition in
     * the scope, or the call throws at runtime.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MainPresenter(
        context = scope.androidContext(),
        carItemToCarMapper = scope.get<CarItemToCarMapper>(),
        geoRepository = scope.get<GeoRepository>(),
        orderRepository = scope.get<OrderRepository>(),
        profileRepository = scope.get<ProfileRepository>(),
        preferencesHelper = scope.get<PreferencesHelper>(),
        tariffResponseToTariffMapper = scope.get<TariffResponseToTariffMapper>(),
        tenantRepository = scope.get<TenantRepository>(),
        reverseAddressToAddressMapper = scope.get<ReverseAddressToAddressMapper>(),
        tariffGroupResponseToTariffGroupMapper = scope.get<TariffGroupResponseToTariffGroupMapper>(),
    )
}
