package com.braderel.pro.ui.trips.info

import moxy.MvpPresenter
import moxy.MvpView

/**
 * Registered in the activity module only; no screen asks for it.
 */
class TripInfoPresenter : MvpPresenter<MvpView>()
