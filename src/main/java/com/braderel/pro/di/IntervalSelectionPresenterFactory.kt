/*
 * Assembles an IntervalSelectionPresenter from the Koin scope. It passes the Android context, the
 * profile and order repositories, and a mapper from TimeInterval to the order's time-interval
 * type.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.braderel.pro.ui.dialog.date_interval_selection.IntervalSelectionPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object IntervalSelectionPresenterFactory : Function2<Scope, DefinitionParameters, IntervalSelectionPresenter> {
    /**
     * The ProfileRepository is passed to the parameter named repository, not profileRepository, so
     * renaming that constructor parameter breaks only this line. Named arguments keep the mapping
     * correct even if the constructor's parameters are reordered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = IntervalSelectionPresenter(
        context = scope.androidContext(),
        repository = scope.get<ProfileRepository>(),
        orderRepository = scope.get<OrderRepository>(),
        mapper = scope.get<TimeIntervalToOrderTimeIntervalMapper>(),
    )
}
