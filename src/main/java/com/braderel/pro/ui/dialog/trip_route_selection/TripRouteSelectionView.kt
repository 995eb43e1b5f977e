package com.braderel.pro.ui.dialog.trip_route_selection

import com.braderel.pro.data.model.Profile

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

/**
 * Интерфейс обратной связи.
 */
interface TripRouteSelectionView : MvpView {
    // Отобразить профиль пользователя
    @AddToEndSingle
    fun showProfile(profile:Profile)
}
