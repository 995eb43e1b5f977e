/*
 * Lets the user pick a whole-number capacity, starting from the passed value or 1, with minus and
 * plus buttons. The current value is held in capacity and mirrored in tv_capacity. Save reports it
 * to the listener and closes the dialog; Back closes without reporting.
 */
package com.braderel.pro.ui.dialog.boats_package.capacity

import android.app.Dialog
import android.view.KeyEvent
import android.view.View

import com.braderel.pro.R
import com.braderel.pro.ui.dialog.BaseDialog
import com.braderel.pro.ui.dialog.BaseDialogListener

import kotlinx.android.synthetic.main.dialog_capacity_selection.view.*

class CapacitySelectionDialog() : BaseDialog() {

    var capacity = 1

    constructor(capacity: Int, listener: CapacitySelectionListener) : this() {
        this.capacity = capacity
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {

        root = View.inflate(context, R.layout.dialog_capacity_selection, null)
        dialog.setContentView(root)

        root.btn_minus.setOnClickListener {
            // The value never drops below 1, and there is no upper limit on plus.
            if(capacity > 1) {
                capacity -= 1
                root.tv_capacity.text = capacity.toString()
            }
        }

        root.btn_plus.setOnClickListener {
            capacity += 1
            root.tv_capacity.text = capacity.toString()
        }

        root.cv_save_capacity.setOnClickListener {
            (listener as? CapacitySelectionListener)?.onCapacitySelected(capacity)
            dismiss()
        }

        root.tv_capacity.text = capacity.toString()

        dialog.setOnKeyListener { di, keyCode, keyEvent ->
            if(keyCode == KeyEvent.KEYCODE_BACK
                && keyEvent.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }


    interface CapacitySelectionListener : BaseDialogListener {
        fun onCapacitySelected(capacity: Int)
    }
}
