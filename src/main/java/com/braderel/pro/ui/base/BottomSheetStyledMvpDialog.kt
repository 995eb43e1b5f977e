/*
 * Base for MVP bottom-sheet dialogs that supply their own root view. They build the dialog with a
 * fixed bottom-sheet theme and switch the navigation bar to light mode once started.
 */
package com.braderel.pro.ui.base

import android.os.Build
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import moxy.MvpBottomSheetDialogFragment

abstract class BottomSheetStyledMvpDialog: MvpBottomSheetDialogFragment() {

    protected abstract val root: View

    /**
     * Returns root instead of the fragment's stored view, so root must be usable whenever getView
     * is called.
     */
    override fun getView(): View? {
        return root
    }

    override fun onStart() {
        super.onStart()
        try {
            if (dialog != null) {
                val dialog = dialog
                val window = dialog!!.window
                // The flag is OR-ed in so existing system UI flags survive, and it is set only on
                // API 26 and later.
                if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Here theme resolves through getTheme, so every dialog uses BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }
}
