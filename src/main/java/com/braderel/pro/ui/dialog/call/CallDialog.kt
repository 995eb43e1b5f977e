/*
 * Shows a bottom sheet with one row for each CityContact and passes the tapped contact to a
 * listener before closing. The secondary constructor stores the list, the onlyCalls flag and the
 * listener. setupDialog then inflates a row for each entry into the list container. When onlyCalls
 * is false, it swaps the title and removes the row icons. onCreateDialog makes the back key close
 * the sheet and fully expands the sheet once it is shown.
 */
package com.braderel.pro.ui.dialog.call

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Dialog with list of call options
 */
class CallDialog() : BottomSheetStyledMvpDialog(),
    CallView {

    /**
     * Listener for action when receiver is selected
     */
    interface OnCallReceiverSelected {
        /**
         * Handles when selected
         */
        fun onSelected(selectedType: CityContact)
    }

    override val root: ViewGroup
            by lazy { View.inflate(context, R.layout.dialog_call, null) as ViewGroup }

    /**
     * With the defaults, the sheet shows no rows and keeps the layout's title and icons.
     */
    private var onlyCalls: Boolean = true
    private var typeList: List<CityContact> = emptyList()

    val presenter: CallPresenter by moxyPresenter { getKoin().get<CallPresenter>() }

    private var listener: OnCallReceiverSelected? = null

    /**
     * These values are not written to a Bundle, so a dialog rebuilt through the no-argument
     * constructor falls back to an empty list, onlyCalls true and no listener.
     */
    constructor(
        typeList: List<CityContact>,
        onlyCalls: Boolean = true,
        listener: OnCallReceiverSelected?
    ) : this() {
        this.typeList = typeList
        this.listener = listener
        this.onlyCalls = onlyCalls
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        if (!onlyCalls) {
            root.findViewById<TextView>(R.id.tv_title)!!.text = getString(R.string.dialog_contact_us_header)
        }

        // Rows appear in list order, and an empty list leaves the container empty.
        typeList.forEach { type ->
            val typeView = LayoutInflater.from(requireActivity()).inflate(R.layout.item_call_type, null)

            // A type of "CALL_DRIVER_BY_ATS" shows the request_call string and "CALL_DRIVER" shows
            // the executor string. Any other type shows the contact's own name.
            typeView.findViewById<TextView>(R.id.tv_text)!!.text =
                when(type.type) {
                    "CALL_DRIVER_BY_ATS" -> requireActivity().getString(R.string.request_call)
                    "CALL_DRIVER" -> requireActivity().getString(R.string.executor)
                    else -> type.name
                }

            if (!onlyCalls) {
                // Passing zero for all four sides removes every compound drawable from the row
                // text.
                typeView.findViewById<TextView>(R.id.tv_text)!!.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }

            typeView.setOnClickListener {
                // The listener is notified before dismiss, and a null listener only closes the
                // sheet.
                listener?.onSelected(type)
                dismiss()
            }

            root.findViewById<LinearLayout>(R.id.ll_type_list)!!.addView(typeView)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog: BottomSheetDialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            false
        }

        dialog.setOnShowListener {
            val bottomSheet: FrameLayout =
                (it as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)!!
            val behavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from(bottomSheet)
            // Forcing STATE_EXPANDED opens the sheet at full height instead of its collapsed peek
            // height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

}
