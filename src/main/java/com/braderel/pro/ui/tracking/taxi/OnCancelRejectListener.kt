/*
 * Confirmation listener for dialogs where only rejection acts: it dismisses the fragment's
 * confirmation dialog, and accept does nothing.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog

class OnCancelRejectListener(private val fragment: TrackingTaxiFragment) : ConfirmationDialog.ConfirmActionListener {
    override fun onAccept() {}

    override fun onReject() {
        fragment.confirmationDialog?.dismiss()
    }
}
