package com.braderel.pro.ui.dialog.confirmation

import android.app.Dialog
import android.view.View
import androidx.core.view.isVisible
import com.braderel.pro.R
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import kotlinx.android.synthetic.main.dialog_confirmation.view.*

/**
 * Yes/no question. Without a message it is a waiting dialog: a spinner and no buttons, closed by
 * its owner.
 */
class ConfirmationDialog() : BottomSheetStyledDialog() {

    private var message: String? = null
    private var listener: ConfirmActionListener? = null

    constructor(message: String?, listener: ConfirmActionListener?) : this() {
        this.message = message
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_confirmation, null)
        dialog.setContentView(root)

        val hasQuestion = message != null
        root.tv_message.text = message
        root.tv_message.isVisible = hasQuestion
        root.progress.isVisible = !hasQuestion
        root.layout_buttons.isVisible = hasQuestion
        root.btn_accept.setOnClickListener { listener?.onAccept() }
        root.btn_reject.setOnClickListener { listener?.onReject() }
    }

    /**
     * Every method has an empty default body, so implementers override only what they need.
     */
    interface ConfirmActionListener {
        fun onAccept() {}
        fun onReject() {}
        fun onConfirm() {}
    }
}
