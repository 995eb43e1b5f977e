package com.braderel.pro.ui.main.taxi.step_creation

import moxy.MvpView

/**
 * Declares no commands; StepOrderActivity is its view.
 */
interface StepOrderView : MvpView {
}
