package com.braderel.pro.ui.main.taxi.step_creation

import moxy.viewstate.MvpViewState

/**
 * Empty because StepOrderView declares no commands to record or replay.
 */
open class `StepOrderView$$State` : MvpViewState<StepOrderView>(),
    StepOrderView
