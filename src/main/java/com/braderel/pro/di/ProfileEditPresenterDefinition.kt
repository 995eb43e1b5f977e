/*
 * Builds a ProfileEditPresenter for Koin from the Android context, the order and profile
 * repositories and the client profile mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.ui.dialog.profile_edit.ProfileEditPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProfileEditPresenterDefinition : Function2<Scope, DefinitionParameters, ProfileEditPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileEditPresenter {
        // The arguments follow this constructor's order, with the order repository before the
        // profile repository. The parameters argument is ignored and each call makes a new
        // presenter.
        return ProfileEditPresenter(scope.androidContext(), scope.get<OrderRepository>(), scope.get<ProfileRepository>(), scope.get<ClientProfileToProfileMapper>())
    }
}
