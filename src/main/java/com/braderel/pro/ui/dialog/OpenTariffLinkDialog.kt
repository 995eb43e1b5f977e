/*
 * Shows the link and offers to open it with an app that handles a view intent for it. Accepting
 * and rejecting both close the sheet.
 */
package com.braderel.pro.ui.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.braderel.pro.R
import com.braderel.pro.ui.base.BottomSheetStyledDialog

/**
 * Asks before leaving the app for the page of a link tariff.
 */
class OpenTariffLinkDialog : BottomSheetStyledDialog() {

    /**
     * Read once in setupDialog, so it must be assigned before the dialog is shown.
     */
    var link: String = ""

    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_open_tariff_link, null)
        dialog.setContentView(root)
        root.findViewById<TextView>(R.id.tv_description)!!.text = link
        root.findViewById<View>(R.id.btn_accept)!!.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(requireContext(), getString(R.string.required_app_for_link), Toast.LENGTH_LONG).show()
            }
            dismiss()
        }
        root.findViewById<View>(R.id.btn_reject)!!.setOnClickListener { dismiss() }
    }
}
