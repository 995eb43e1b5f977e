package com.braderel.pro.ui.other.web_page

import moxy.MvpPresenter
import moxy.MvpView

/**
 * Registered in the activity module only; no screen asks for it.
 */
class WebPagePresenter : MvpPresenter<MvpView>()
