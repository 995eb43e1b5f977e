package com.braderel.pro.ui.dialog

import android.view.View
import com.braderel.pro.ui.base.BottomSheetStyledDialog

/**
 * Bottom sheet dialog whose subclass inflates root in setupDialog and reports to listener.
 */
abstract class BaseDialog : BottomSheetStyledDialog() {

    lateinit var root: View

    var listener: BaseDialogListener? = null
}
