/*
 * View state for CallView, which records no commands because CallView declares none.
 */
package com.braderel.pro.ui.dialog.call

import moxy.viewstate.MvpViewState

open class `CallView$$State` : MvpViewState<CallView>(),
    CallView
