package com.braderel.pro.ui.main.taxi.step_creation

import moxy.MvpView

/**
 * Declares no commands; the presenter is typed to plain MvpView.
 */
interface StepOrderView : MvpView {
}
