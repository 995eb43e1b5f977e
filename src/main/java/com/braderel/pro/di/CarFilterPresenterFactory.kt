/*
 * A Koin definition function that makes CarFilterPresenter from the shared TenantRepository and a
 * mapper it creates itself.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.AccessibleCarToCarModelMapper
import com.braderel.pro.ui.dialog.carfilter.CarFilterPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the car filter dialog presenter; definition parameters are unused.
 */
object CarFilterPresenterFactory : Function2<Scope, DefinitionParameters, CarFilterPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CarFilterPresenter {
        // AccessibleCarToCarModelMapper is built here directly instead of through Koin, so each
        // presenter holds a new mapper.
        return CarFilterPresenter(scope.get<TenantRepository>(), AccessibleCarToCarModelMapper())
    }
}
