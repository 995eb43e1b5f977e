/*
 * Shows a message with two labelled buttons in a bottom sheet. The secondary constructor stores
 * the texts and the listener, and setupDialog inflates the layout and wires each button to its
 * listener method. The dialog never closes itself; whether to dismiss is up to the listener.
 */
package com.braderel.pro.ui.dialog.connectivity_dialog

import android.app.Dialog
import android.view.View
import com.braderel.pro.R
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import kotlinx.android.synthetic.main.dialog_has_no_connection.view.*

/**
 * Error message with two actions, such as repeat (left) and open the settings (right).
 */
class HasNoConnectionDialog() : BottomSheetStyledDialog() {

    // Empty by default, so the no-argument constructor shows blank texts.
    private var message: String = ""
    private var leftText: String = ""
    private var rightText: String = ""
    // Public and nullable. While it is null, both buttons do nothing, and it can be replaced after
    // the dialog is built.
    var listener: DialogActionListener? = null

    constructor(message: String, leftText: String, rightText: String, listener: DialogActionListener) : this() {
        this.message = message
        this.leftText = leftText
        this.rightText = rightText
        this.listener = listener
    }

    // The content view is built here, not in onCreateView. Clicks read the listener at the moment
    // of the click, so a later reassignment takes effect.
    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_has_no_connection, null)
        dialog.setContentView(root)

        root.tv_message.text = message
        root.btn_left.text = leftText
        root.btn_left.setOnClickListener { listener?.onLeftClick() }
        root.btn_right.text = rightText
        root.btn_right.setOnClickListener { listener?.onRightClick() }
    }

    // Both methods are abstract, so every implementer handles both buttons.
    interface DialogActionListener {
        fun onLeftClick()
        fun onRightClick()
    }
}
