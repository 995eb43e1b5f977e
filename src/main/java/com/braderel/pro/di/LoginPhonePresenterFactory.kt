/*
 * Creates a LoginPhonePresenter. The Android context and the profile and login repositories come
 * from Koin, while the two coroutine dispatchers are supplied directly.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.login.phone.LoginPhonePresenter
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginPhonePresenterFactory : Function2<Scope, DefinitionParameters, LoginPhonePresenter> {
    /**
     * IO and UI are taken from kotlinx Dispatchers, not from the scope. A Koin module override
     * therefore cannot swap them, and only the context and the repositories follow the container's
     * bindings.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = LoginPhonePresenter(
        context = scope.androidContext(),
        profileRepository = scope.get<ProfileRepository>(),
        loginRepository = scope.get<LoginRepository>(),
        IO = Dispatchers.IO,
        UI = Dispatchers.Main,
    )
}
