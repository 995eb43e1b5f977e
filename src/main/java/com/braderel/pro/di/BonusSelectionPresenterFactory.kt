/*
 * A Koin definition function that builds BonusSelectionPresenter from the scope and leaves the
 * definition parameters unread.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.bonus_selection.BonusSelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BonusSelectionPresenterFactory : Function2<Scope, DefinitionParameters, BonusSelectionPresenter> {
    /**
     * The explicit type arguments ask for the interface bindings. ProfileRepository is a shared
     * singleton, while OrderRepository is a factory, so each presenter gets a new one.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = BonusSelectionPresenter(
        context = scope.androidContext(),
        profileRepository = scope.get<ProfileRepository>(),
        orderRepository = scope.get<OrderRepository>(),
    )
}
