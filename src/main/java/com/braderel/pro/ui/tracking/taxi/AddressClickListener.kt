/*
 * Routes a debounced tap on the address area to a dialog chosen by how many addresses the
 * presenter holds. An empty list shows an error snackbar and records a non-fatal exception naming
 * the order number. More than two addresses opens a selection dialog for the stops after the
 * first, but only when the fragment's stored dialog is not already showing. Exactly two, or one,
 * opens the autocomplete dialog for index 1, prefilled with the last label only when there are
 * two.
 */
package com.braderel.pro.ui.tracking.taxi

import android.view.View

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils

class AddressClickListener(
    private val mills: Long, private val fragment: TrackingTaxiFragment
) : DebouncingClickListener(mills) {
    override fun doClick(view: View) {
        val addressList = fragment.presenter.addressList.toMutableList()
        when {
            addressList.isEmpty() -> {
                val errorMessage = fragment.getString(R.string.error_address_loading)
                UiUtils.showSnackBar(errorMessage, fragment.requireActivity())
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("Address list is empty for order ${fragment.presenter.order?.orderNumber}"))
            }
            addressList.size > 2 -> {
                if (fragment.addressSelectionDialog.isNotShowing()) {
                    // The dialog edits only the stops after the pickup, e.g. indices 1..3 of four
                    // addresses, while its listener gets the full list to compare against.
                    val loadedAddresses = addressList.subList(1, addressList.size).toMutableList()
                    fragment.presenter.order?.statusId
                    fragment.addressSelectionDialog = AddressSelectionDialog(
                        loadedAddresses,
                        addressList[0].location,
                        false,
                        AddressSelectionListener(
                            loadedAddresses = addressList,
                            fragment = fragment
                        )
                    )
                    fragment.addressSelectionDialog?.show(fragment.requireActivity().supportFragmentManager)
                }
            }
            addressList.size == 2 -> {
                fragment.openAutocompleteDialog(
                    label = addressList.last().label,
                    index = 1
                )
            }
            else -> {
                fragment.openAutocompleteDialog(
                    label = "",
                    index = 1
                )
            }
        }
    }

}
