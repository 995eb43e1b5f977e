/*
 * Builds OrderCommentPresenter from only the order and profile repositories. Unlike every other
 * factory here, it never calls androidContext, so it can be resolved without an Android context
 * registered in Koin.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.dialog.order_comment.OrderCommentPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrderCommentPresenterFactory : Function2<Scope, DefinitionParameters, OrderCommentPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = OrderCommentPresenter(
        orderRepository = scope.get<OrderRepository>(),
        profileRepository = scope.get<ProfileRepository>(),
    )
}
