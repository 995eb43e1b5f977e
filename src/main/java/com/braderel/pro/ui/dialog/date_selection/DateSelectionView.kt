/*
 * The Moxy view contract for the date-selection dialog; it declares no methods.
 */
package com.braderel.pro.ui.dialog.date_selection

import moxy.MvpView

interface DateSelectionView : MvpView
