/*
 * getTheme supplies the style, onCreateDialog builds the BottomSheetDialog with it, and onStart,
 * which runs once the window exists, sets the light navigation bar flag.
 */
package com.braderel.pro.ui.base

import android.os.Build
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.braderel.pro.R

/**
 * The non-MVP counterpart of BottomSheetStyledMvpDialog: a bottom sheet in BottomSheetDialogTheme
 * with a light navigation bar.
 */
abstract class BottomSheetStyledDialog : BottomSheetDialogFragment() {

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        // The light navigation bar flag needs API 26 (O); with no window, nothing is set.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The OR keeps the decor view's existing flags.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // theme reads getTheme, so a subclass override there changes this style.
        return BottomSheetDialog(requireContext(), theme)
    }
}
