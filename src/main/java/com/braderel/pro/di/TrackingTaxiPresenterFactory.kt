/*
 * Creates a TrackingTaxiPresenter from the order, tenant and profile repositories, the preferences
 * helper and the order-info mapper, all resolved in the Koin scope. Unlike the shop tracking
 * factory, it passes no Android context.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.ui.tracking.taxi.TrackingTaxiPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrackingTaxiPresenterFactory : Function2<Scope, DefinitionParameters, TrackingTaxiPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrackingTaxiPresenter {
        // The preferences helper sits third, between the tenant and profile repositories. This
        // follows this presenter's own constructor order rather than the order used by the other
        // factories.
        return TrackingTaxiPresenter(
            scope.get(OrderRepository::class),
            scope.get(TenantRepository::class),
            scope.get(PreferencesHelper::class),
            scope.get(ProfileRepository::class),
            scope.get(OrderInfoToOrderMapper::class)
        )
    }
}
