/*
 * Creates a RefillBalancePresenter for Koin from the scope's Android context plus the profile and
 * tenant repositories.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.refill_balance.RefillBalancePresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RefillBalancePresenterFactory : Function2<Scope, DefinitionParameters, RefillBalancePresenter> {
    /**
     * A block body with an explicit return type; it behaves the same as the expression-bodied
     * factories.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RefillBalancePresenter {
        return RefillBalancePresenter(
            context = scope.androidContext(),
            profileRepository = scope.get(),
            tenantRepository  = scope.get()
        )
    }
}
