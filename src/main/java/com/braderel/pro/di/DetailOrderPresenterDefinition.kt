/*
 * Builds a DetailOrderPresenter from the Android context, three repositories, PreferencesHelper
 * and two mappers taken from the Koin scope. It is the only presenter definition besides
 * LoginCodePresenterDefinition that passes PreferencesHelper, so the helper must be registered
 * before an order detail presenter can be created.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.AddressItemToAddressMapper
import com.braderel.pro.data.storage.mappers.tenant.TipsValuesToTipsMapper
import com.braderel.pro.ui.tracking.detail_order.DetailOrderPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DetailOrderPresenterDefinition : (Scope, DefinitionParameters) -> DetailOrderPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): DetailOrderPresenter {
        // The tips and address mappers come last, after the helper, matching the constructor's
        // parameter order. Each scope.get throws if its type has no definition.
        return DetailOrderPresenter(
            scope.androidContext(),
            scope.get<OrderRepository>(),
            scope.get<TenantRepository>(),
            scope.get<ProfileRepository>(),
            scope.get<PreferencesHelper>(),
            scope.get<TipsValuesToTipsMapper>(),
            scope.get<AddressItemToAddressMapper>()
        )
    }
}
