/*
 * A Koin definition function that gives the contact dialog's presenter the Koin context and the
 * shared ProfileRepository.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.call.CallPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds the contact dialog's presenter; parameters is unused.
 */
internal object CallPresenterFactory : Function2<Scope, DefinitionParameters, CallPresenter> {
    /**
     * androidContext() is the context registered when Koin starts, not the dialog's own context.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CallPresenter(
        context           = scope.androidContext(),
        profileRepository = scope.get()
    )
}
