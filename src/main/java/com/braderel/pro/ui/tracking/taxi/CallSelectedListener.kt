/*
 * Handles a contact picked in the call dialog: an empty value shows an error snackbar, the
 * CALL_DRIVER_BY_ATS type asks the activity for a callback request, and any other type starts a
 * call through the fragment.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.ui.UiUtils

class CallSelectedListener(private val activity: TrackingActivity, private val fragment: TrackingTaxiFragment) : CallDialog.OnCallReceiverSelected {
    override fun onSelected(selectedType: CityContact) {
        if (selectedType.value.isNotEmpty()) {
            if (selectedType.type == "CALL_DRIVER_BY_ATS") {
                activity.getCallbackToWorkerRequest()
            } else {
                fragment.startCall(selectedType)
            }
        } else {
            val errorMessage = fragment.getString(R.string.error_phone_is_not_available)
            UiUtils.showSnackBar(errorMessage, activity)
        }
    }
}
