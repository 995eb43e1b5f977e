/*
 * Edits the name and surname of the order's passenger in a bottom sheet. setupDialog fills two
 * fields from the given passenger, and the save button sends the result to the listener and closes
 * the dialog.
 */
package com.braderel.pro.ui.dialog.passenger

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.braderel.pro.R
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.ui.base.BottomSheetStyledDialog

/**
 * Name of the person the order is for. Saving with both fields empty clears the passenger.
 */
class SelectPassengerDialog() : BottomSheetStyledDialog() {

    /**
     * Null means no passenger yet, so saving with text creates a new Passenger.
     */
    private var passenger: Passenger? = null
    private var listener: OnPassengerSelectedListener? = null

    constructor(passenger: Passenger?, listener: OnPassengerSelectedListener) : this() {
        this.passenger = passenger
        this.listener = listener
    }

    /**
     * Gets null when the passenger was cleared.
     */
    interface OnPassengerSelectedListener {
        fun onSelected(passenger: Passenger?)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_select_passenger, null)
        dialog.setContentView(root)
        val etName = root.findViewById<EditText>(R.id.et_name)
        val etSurname = root.findViewById<EditText>(R.id.et_surname)
        // A null passenger or field leaves the text empty.
        etName.setText(passenger?.name)
        etSurname.setText(passenger?.lastName)
        root.findViewById<View>(R.id.btn_save)!!.setOnClickListener {
            // Trimmed, so a field of only spaces counts as empty.
            val name = etName.text.toString().trim()
            val lastName = etSurname.text.toString().trim()
            // Both empty gives null. Otherwise the given passenger is updated in place, or a new
            // one is made; for example, name "Ann" with an empty surname sets lastName to "". The
            // listener runs before dismiss.
            listener?.onSelected(
                if (name.isEmpty() && lastName.isEmpty()) null
                else (passenger ?: Passenger()).also {
                    it.name = name
                    it.lastName = lastName
                }
            )
            dismiss()
        }
    }
}
