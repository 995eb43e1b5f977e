/*
 * Wires a ShopSectionsPresenter from the scope. It takes the Android context, the profile, shop,
 * order and tenant repositories, and the mapper that turns section responses into sections.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.ui.shop.sections.ShopSectionsPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ShopSectionsPresenterFactory : Function2<Scope, DefinitionParameters, ShopSectionsPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ShopSectionsPresenter {
        // The scope resolves every dependency at the moment this runs, not when the object is
        // loaded. A missing definition therefore surfaces only when the presenter is first
        // requested.
        return ShopSectionsPresenter(
            scope.androidContext(),
            scope.get(ProfileRepository::class),
            scope.get(ShopRepository::class),
            scope.get(OrderRepository::class),
            scope.get(TenantRepository::class),
            scope.get(SectionResponseToSectionMapper::class)
        )
    }
}
