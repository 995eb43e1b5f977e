/*
 * Builds a ProfileFillingPresenter for Koin from the Android context, the profile repository and
 * the client profile mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.ui.other.filling_profile.ProfileFillingPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProfileFillingPresenterDefinition : Function2<Scope, DefinitionParameters, ProfileFillingPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileFillingPresenter {
        // The parameters argument is unused. The Android context must be registered before this
        // runs, or androidContext() throws before either of the other lookups.
        return ProfileFillingPresenter(scope.androidContext(), scope.get<ProfileRepository>(), scope.get<ClientProfileToProfileMapper>())
    }
}
