/*
 * Formats the date picked in a slide date-time picker, less the profile's inaccuracy, as an
 * order-time string and passes it to OnAction; cancelling passes an empty string.
 */
package com.braderel.pro.util

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import com.braderel.pro.data.model.Profile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimeListener(
    var profile: Profile,
    var listener: OnAction
) : SlideDateTimeListener() {
    public override fun onDateTimeSet(date: Date) {
        // Both values are in milliseconds, so picking 12:00:00 with an inaccuracy of 5000 gives
        // 11:59:55.
        val timeMillis = date.time - profile.inaccuracy
        val orderTime = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
        listener.setTime(orderTime)
    }

    override fun onDateTimeCancel() {
        listener.setTime("")
    }

    interface OnAction {
        fun setTime(orderTime: String)
    }
}
