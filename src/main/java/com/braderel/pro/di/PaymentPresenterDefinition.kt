/*
 * Builds a PaymentPresenter for Koin from six resolved dependencies: the Android context, the
 * order and tenant repositories, the preferences helper, the profile repository and the tariff
 * response mapper.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.ui.payment.PaymentPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PaymentPresenterDefinition : Function2<Scope, DefinitionParameters, PaymentPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PaymentPresenter {
        // The arguments are positional and in constructor order, so reordering them breaks the
        // build unless the constructor changes with them. Any missing registration, including the
        // Android context, throws at resolution, and the parameters argument is ignored.
        return PaymentPresenter(
                scope.androidContext(),
                scope.get<OrderRepository>(),
                scope.get<TenantRepository>(),
                scope.get<PreferencesHelper>(),
                scope.get<ProfileRepository>(),
                scope.get<TariffResponseToTariffMapper>()
        )
    }
}
