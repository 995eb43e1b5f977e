/*
 * A Koin definition function that builds a BoatsOrderPresenter from the current scope and ignores
 * the definition parameters.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.boats.BoatsOrderPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BoatsOrderPresenterFactory : Function2<Scope, DefinitionParameters, BoatsOrderPresenter> {
    /**
     * Every repository and the mapper are matched by type. OrderRepository and BoatMapper are
     * factories, so each presenter gets its own instances of them.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = BoatsOrderPresenter(
        context           = scope.androidContext(),
        profileRepository = scope.get(),
        boatRepository    = scope.get(),
        mapper            = scope.get(),
        orderRepository   = scope.get(),
        tenantRepository  = scope.get()
    )
}
