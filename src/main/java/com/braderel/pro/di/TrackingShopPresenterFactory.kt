/*
 * Builds a TrackingShopPresenter from eight scope-resolved dependencies. Alongside the context,
 * preferences helper and order, tenant and profile repositories, it takes three mappers that
 * convert order info, address items and cart response items into app models.
 */
package com.braderel.pro.di

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.AddressItemToAddressMapper
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.data.storage.mappers.shop.CartResponseItemToCartItemMapper
import com.braderel.pro.ui.tracking.shop.TrackingShopPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrackingShopPresenterFactory : Function2<Scope, DefinitionParameters, TrackingShopPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrackingShopPresenter {
        // The eight arguments are matched to constructor parameters by position. Reordering the
        // mapper lines would only compile if the parameter types happened to line up.
        return TrackingShopPresenter(
            scope.androidContext(),
            scope.get(PreferencesHelper::class),
            scope.get(OrderRepository::class),
            scope.get(TenantRepository::class),
            scope.get(ProfileRepository::class),
            scope.get(OrderInfoToOrderMapper::class),
            scope.get(AddressItemToAddressMapper::class),
            scope.get(CartResponseItemToCartItemMapper::class)
        )
    }
}
