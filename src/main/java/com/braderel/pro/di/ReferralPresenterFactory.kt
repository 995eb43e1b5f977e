/*
 * Produces a ReferralPresenter for Koin, handing it the scope's Android context, two repositories
 * and the referral item mapper, with each dependency fetched from the scope whenever invoke runs.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.other.referral.ReferralPresenter


import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReferralPresenterFactory : Function2<Scope, DefinitionParameters, ReferralPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ReferralPresenter(
        context                   = scope.androidContext(),
        profileRepository         = scope.get(),
        tenantRepository          = scope.get(),
        referralItemToReferralMapper = scope.get()
    )
}
