/*
 * A Koin definition function that gives ChooseCityPresenter the two shared repositories it needs.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.ui.choose_city.ChooseCityPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the city chooser presenter; definition parameters are not read.
 */
object ChooseCityPresenterFactory : Function2<Scope, DefinitionParameters, ChooseCityPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChooseCityPresenter {
        // The KClass overload of get resolves the same singleton bindings as get<T>() would, here
        // TenantRepository and then ProfileRepository.
        return ChooseCityPresenter(
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class)
        )
    }
}
