/*
 * Country code picker that does not open its own selection dialog; instead it posts a
 * ChangeCountyEvent on the default EventBus for a subscriber to handle, and the overload that
 * takes a country code does nothing.
 */
package com.braderel.pro.ui.view

import android.content.Context
import android.util.AttributeSet
import com.hbb20.CountryCodePicker
import com.braderel.pro.data.event.ChangeCountyEvent
import org.greenrobot.eventbus.EventBus

class CountryPicker @JvmOverloads constructor(context: Context?, attrs: AttributeSet?, defStyle: Int = 0) : CountryCodePicker(context, attrs, defStyle) {

    override fun launchCountrySelectionDialog() {
        EventBus.getDefault().post(ChangeCountyEvent())
    }

    override fun launchCountrySelectionDialog(countryNameCode: String) {
    }

}
