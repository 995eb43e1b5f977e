/*
 * A Koin definition function that creates TripRouteSelectionPresenter from the Koin context and
 * three scope lookups.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.trip_route_selection.TripRouteSelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds the trip route dialog's presenter; parameters is unused.
 */
internal object TripRouteSelectionPresenterFactory : Function2<Scope, DefinitionParameters, TripRouteSelectionPresenter> {
    /**
     * The three positional get() calls are matched to the constructor's parameter types in order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = TripRouteSelectionPresenter(
        scope.androidContext(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
