/*
 * Produces a SplashPresenter from six dependencies resolved in the scope: the shop, order, tenant
 * and profile repositories, the preferences helper and the tenant-city mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.TenantCityToCityMapper
import com.braderel.pro.ui.splash.SplashPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SplashPresenterFactory : Function2<Scope, DefinitionParameters, SplashPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SplashPresenter {
        // No androidContext() call is made here, so this factory does not depend on an Android
        // context being registered with Koin, unlike the context-taking factories.
        return SplashPresenter(
            scope.get(ShopRepository::class),
            scope.get(OrderRepository::class),
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class),
            scope.get(PreferencesHelper::class),
            scope.get(TenantCityToCityMapper::class)
        )
    }
}
