package com.braderel.pro.ui.trips

import moxy.MvpPresenter
import moxy.MvpView

/**
 * Registered in the activity module only; no screen asks for it (TripsActivity runs on
 * SearchTripPresenter).
 */
class TripsPresenter : MvpPresenter<MvpView>()
