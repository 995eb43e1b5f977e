/*
 * Supplies NewsPresenter with the Android context, the profile and tenant repositories, and
 * NewsItemToNewsMapper, all looked up in the Koin scope on each call.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.ui.other.news.NewsPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NewsPresenterFactory : Function2<Scope, DefinitionParameters, NewsPresenter> {
    /**
     * NewsItemToNewsMapper is the same type MainProviderPresenterFactory resolves, so both
     * presenters receive whatever that single definition provides.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = NewsPresenter(
        context = scope.androidContext(),
        profileRepository = scope.get<ProfileRepository>(),
        tenantRepository = scope.get<TenantRepository>(),
        newsItemToNewsMapper = scope.get<NewsItemToNewsMapper>(),
    )
}
