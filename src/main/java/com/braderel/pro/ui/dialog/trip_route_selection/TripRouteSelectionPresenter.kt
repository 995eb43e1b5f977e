/*
 * Loads the current profile once, when the first view attaches, and passes it through the view
 * state to the dialog. Receiving that profile is what makes the dialog build its segment list, so
 * the list does not appear until this has run.
 */
package com.braderel.pro.ui.dialog.trip_route_selection

import android.content.Context

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository

import moxy.MvpPresenter

class TripRouteSelectionPresenter(val context: Context, private val profileRepository: ProfileRepository, private val orderRepository: OrderRepository,
    private val shopRepository: ShopRepository
) : MvpPresenter<TripRouteSelectionView>() {

    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        // This runs synchronously inside the attach callback, so a slow repository read delays the
        // list.
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
    }
}
