/*
 * Builds an OrdersPresenter for Koin from the Android context plus the order and profile
 * repositories and the order list item mapper, all taken from the scope.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.order.OrderListItemToOrderMapper
import com.braderel.pro.ui.orders.OrdersPresenter

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OrdersPresenterDefinition: Function2<Scope, DefinitionParameters, OrdersPresenter> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): OrdersPresenter {
        // androidContext() works only if the Koin application was started with an Android context;
        // otherwise the lookup throws before any repository is resolved.
        return OrdersPresenter(scope.androidContext(), scope.get<OrderRepository>(), scope.get<ProfileRepository>(), scope.get<OrderListItemToOrderMapper>())
    }
}
