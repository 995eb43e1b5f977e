/*
 * Creates OrderCreationPresenter with the Android context and the order, profile and tenant
 * repositories, all resolved from the Koin scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation.OrderCreationPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrderCreationPresenterFactory : Function2<Scope, DefinitionParameters, OrderCreationPresenter> {
    /**
     * Resolution follows the argument list: androidContext first, then the three repositories. A
     * failure in any lookup ends the call with Koin's exception, and no presenter is made.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = OrderCreationPresenter(
        context = scope.androidContext(),
        orderRepository = scope.get<OrderRepository>(),
        profileRepository = scope.get<ProfileRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
    )
}
