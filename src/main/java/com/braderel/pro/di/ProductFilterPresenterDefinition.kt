/*
 * Builds a ProductFilterPresenter for Koin from the Android context and the profile, shop and
 * order repositories.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.product_filter.ProductFilterPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProductFilterPresenterDefinition : Function2<Scope, DefinitionParameters, ProductFilterPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProductFilterPresenter {
        // The parameters argument is unused and each call makes a new presenter. A missing
        // registration for any type, or no Android context, makes the lookup throw.
        return ProductFilterPresenter(scope.androidContext(), scope.get<ProfileRepository>(), scope.get<ShopRepository>(), scope.get<OrderRepository>())
    }
}
