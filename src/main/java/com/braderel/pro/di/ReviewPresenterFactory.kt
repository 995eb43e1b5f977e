/*
 * Builds a ReviewPresenter for Koin using the scope's Android context and the profile and order
 * repositories, both resolved by their declared constructor types.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.review.ReviewPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReviewPresenterFactory : Function2<Scope, DefinitionParameters, ReviewPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ReviewPresenter(
        context           = scope.androidContext(),
        profileRepository = scope.get(),
        orderRepository   = scope.get()
    )
}
