/*
 * Builds a FakeTrackingTaxiPresenter from the Android context, the profile, order and tenant
 * repositories, and an OrderInfoToOrderMapper. Here the profile repository comes first, unlike the
 * cart or catalog definitions. Factory registration means a new presenter is made on every
 * request.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.ui.tracking.offers.fake_tracking.FakeTrackingTaxiPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FakeTrackingTaxiPresenterDefinition : (Scope, DefinitionParameters) -> FakeTrackingTaxiPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): FakeTrackingTaxiPresenter {
        // Arguments are positional, so reordering them must mirror any change to the constructor's
        // parameter order.
        return FakeTrackingTaxiPresenter(
            scope.androidContext(),
            scope.get<ProfileRepository>(),
            scope.get<OrderRepository>(),
            scope.get<TenantRepository>(),
            scope.get<OrderInfoToOrderMapper>()
        )
    }
}
