/*
 * Builds a StepOrderPresenter from the tenant, profile and order repositories resolved in the Koin
 * scope. It needs no Android context.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StepOrderPresenterFactory : Function2<Scope, DefinitionParameters, StepOrderPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StepOrderPresenter {
        // Argument order mirrors the constructor: tenant, then profile, then order. Because each
        // argument has a distinct type, the compiler rejects a swap.
        return StepOrderPresenter(
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class),
            scope.get(OrderRepository::class)
        )
    }
}
