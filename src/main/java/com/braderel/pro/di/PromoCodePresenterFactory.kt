/*
 * Creates a PromoCodePresenter inside a Koin scope, passing the scope's Android context and three
 * repositories that Koin looks up by the constructor's declared parameter types, one get call
 * each.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.promocode.PromoCodePresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PromoCodePresenterFactory: Function2<Scope, DefinitionParameters, PromoCodePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = PromoCodePresenter(
        context       = scope.androidContext(),
        profileRepository = scope.get(),
        tenantRepository  = scope.get(),
        orderRepository   = scope.get())
}
