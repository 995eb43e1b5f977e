/*
 * Builds a CouponPresenter from the ProfileRepository and PromoCodeResultToCouponMapper in the
 * Koin scope. Unlike the other presenter definitions here, it passes no Android context, so it
 * does not depend on one being registered.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.PromoCodeResultToCouponMapper
import com.braderel.pro.ui.other.coupons.CouponPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CouponPresenterDefinition : (Scope, DefinitionParameters) -> CouponPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): CouponPresenter {
        return CouponPresenter(
            scope.get<ProfileRepository>(),
            scope.get<PromoCodeResultToCouponMapper>()
        )
    }
}
