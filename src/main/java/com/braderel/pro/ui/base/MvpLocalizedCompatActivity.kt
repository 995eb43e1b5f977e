package com.braderel.pro.ui.base

import androidx.annotation.ContentView
import androidx.annotation.LayoutRes

/**
 * Base of the Moxy screens: LocalizationActivity (a moxy.MvpAppCompatActivity) with the stored
 * theme and its colours, and the content view set from layoutRes.
 */
abstract class MvpLocalizedCompatActivity @ContentView constructor(@LayoutRes layoutRes: Int) :
    LocalizationActivity(layoutRes)
