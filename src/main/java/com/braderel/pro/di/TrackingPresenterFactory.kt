/*
 * Supplies a TrackingPresenter built from the Android context and the trip, order, tenant and
 * profile repositories. All of these are fetched by class from the scope passed in.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.tracking.TrackingPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrackingPresenterFactory : Function2<Scope, DefinitionParameters, TrackingPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrackingPresenter {
        // androidContext() fails if no Android context was set when Koin started. Each get call
        // likewise fails when its class is undeclared.
        return TrackingPresenter(
            scope.androidContext(),
            scope.get(TripRepository::class),
            scope.get(OrderRepository::class),
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class)
        )
    }
}
