/*
 * Builds an AutocompleteViewModel for Koin by resolving its four dependencies from the given
 * scope, and is typed as a Function2 so it can serve as a definition lambda.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AutocompleteViewModelDefinition : Function2<Scope, DefinitionParameters, AutocompleteViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AutocompleteViewModel {
        // The parameters are ignored, each call makes a new view model, and if any of the four
        // types has no registration, scope.get throws before the constructor runs.
        return AutocompleteViewModel(scope.get<GeoRepository>(), scope.get<TenantRepository>(), scope.get<ProfileRepository>(), scope.get<ReverseAddressToAddressMapper>())
    }
}
