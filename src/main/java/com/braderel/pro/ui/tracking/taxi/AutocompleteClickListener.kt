/*
 * Opens the autocomplete dialog with an empty label, using the stop count as index, so the picked
 * address is appended.
 */
package com.braderel.pro.ui.tracking.taxi

import android.view.View

import com.braderel.pro.util.ui.DebouncingClickListener

class AutocompleteClickListener(
    private val mills: Long, private val fragment: TrackingTaxiFragment
) : DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        fragment.openAutocompleteDialog(
            label = "",
            index = fragment.presenter.addressList.size
        )
    }
}
