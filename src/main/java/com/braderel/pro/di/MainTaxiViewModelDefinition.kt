/*
 * Builds MainTaxiViewModel from the order, tenant and profile repositories and an
 * OrderListItemToOrderMapper. No Android context is passed, so this view model depends only on
 * container definitions. MainModuleDefinition registers it through viewModel, not factory.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderListItemToOrderMapper
import com.braderel.pro.ui.main.taxi.MainTaxiViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainTaxiViewModelDefinition : (Scope, DefinitionParameters) -> MainTaxiViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): MainTaxiViewModel {
        // Repository order here is order, tenant, profile, and must match the constructor.
        return MainTaxiViewModel(
            scope.get<OrderRepository>(),
            scope.get<TenantRepository>(),
            scope.get<ProfileRepository>(),
            scope.get<OrderListItemToOrderMapper>()
        )
    }
}
