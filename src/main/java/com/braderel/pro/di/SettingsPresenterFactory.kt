/*
 * Assembles a SettingsPresenter from the Android context, the tenant and profile repositories, the
 * preferences helper and the tenant-city mapper, each looked up by class in the given Koin scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.TenantCityToCityMapper
import com.braderel.pro.ui.other.settings.SettingsPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SettingsPresenterFactory : Function2<Scope, DefinitionParameters, SettingsPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingsPresenter {
        // scope.get throws when a requested class has no definition visible from this scope, so
        // any new constructor dependency must also be declared to Koin.
        return SettingsPresenter(
            scope.androidContext(),
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class),
            scope.get(PreferencesHelper::class),
            scope.get(TenantCityToCityMapper::class)
        )
    }
}
