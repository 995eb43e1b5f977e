/*
 * Assembles a TrackingTripPresenter from the Android context, the tenant and profile repositories,
 * the preferences helper and three trip mappers that convert trip info, segment items and trip
 * addresses. Every dependency is looked up by class in the scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.TripAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.trip.SegmentItemToSegmentMapper
import com.braderel.pro.data.storage.mappers.trip.TripInfoToTripMapper
import com.braderel.pro.ui.tracking.trip.TrackingTripPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrackingTripPresenterFactory : Function2<Scope, DefinitionParameters, TrackingTripPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrackingTripPresenter {
        // The repositories and mappers are interleaved here to follow the constructor's parameter
        // order. Resolution happens on each call, so a definition missing from the scope fails
        // only when this presenter is requested.
        return TrackingTripPresenter(
            scope.androidContext(),
            scope.get(TenantRepository::class),
            scope.get(TripInfoToTripMapper::class),
            scope.get(ProfileRepository::class),
            scope.get(SegmentItemToSegmentMapper::class),
            scope.get(TripAddressToAddressMapper::class),
            scope.get(PreferencesHelper::class)
        )
    }
}
