/*
 * Builds an OrderWishesPresenter for Koin by fetching the tenant, profile and order repositories
 * from the scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.dialog.wishes.OrderWishesPresenter

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OrderWishesPresenterDefinition : Function2<Scope, DefinitionParameters, OrderWishesPresenter> {
    /**
     * The parameters argument is unused, each call returns a new presenter, and the three lookups
     * happen left to right in constructor parameter order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OrderWishesPresenter {
        return OrderWishesPresenter(scope.get<TenantRepository>(), scope.get<ProfileRepository>(), scope.get<OrderRepository>())
    }
}
