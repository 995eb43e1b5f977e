/*
 * Moxy view contract for the call dialog, and it declares no methods.
 */
package com.braderel.pro.ui.dialog.call

import moxy.MvpView

interface CallView : MvpView
