/*
 * Builds a SearchTripPresenter for Koin from three repositories and a trip mapper; unlike the
 * other factories it passes no Android context, so it never calls androidContext.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.trips.search.SearchTripPresenter


import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SearchTripPresenterFactory : Function2<Scope, DefinitionParameters, SearchTripPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = SearchTripPresenter(
        tripRepository  = scope.get(),
        profileRepository = scope.get(),
        tenantRepository  = scope.get(),
        tripItemToTripMapper = scope.get()
    )
}
