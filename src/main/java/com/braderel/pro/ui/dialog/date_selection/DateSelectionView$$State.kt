/*
 * The Moxy view state for DateSelectionView, which declares no commands to replay.
 */
package com.braderel.pro.ui.dialog.date_selection

import moxy.viewstate.MvpViewState

open class `DateSelectionView$$State` : MvpViewState<DateSelectionView>(), DateSelectionView
