/*
 * Builds a PriceOfferPresenter for Koin from the Android context and the order and profile
 * repositories.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.price_offer.PriceOfferPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PriceOfferPresenterDefinition : Function2<Scope, DefinitionParameters, PriceOfferPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PriceOfferPresenter {
        // The parameters argument is unused and each call makes a new presenter. androidContext()
        // throws if the Koin application was started without an Android context.
        return PriceOfferPresenter(scope.androidContext(), scope.get<OrderRepository>(), scope.get<ProfileRepository>())
    }
}
