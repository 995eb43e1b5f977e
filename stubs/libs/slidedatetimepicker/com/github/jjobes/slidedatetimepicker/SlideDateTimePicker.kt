// A small stand-in for com.github.jjobes:slidedatetimepicker, which isn't served from Maven Central here.
// It shows a DatePickerDialog and then a TimePickerDialog, and reports the result to the SlideDateTimeListener.
// When "now" is allowed (setNotShowNow(false)) the date dialog has a "Now" button, which reports onDateTimeCancel().
package com.github.jjobes.slidedatetimepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date

abstract class SlideDateTimeListener {
    abstract fun onDateTimeSet(date: Date)
    open fun onDateTimeCancel() {}
}

class SlideDateTimePicker private constructor(private val context: Context, private val b: Builder) {

    fun show() {
        // Without a listener this stub silently shows nothing. The library's show() throws a
        // NullPointerException when the listener is null.
        val listener = b.listener ?: return
        val cal = Calendar.getInstance().apply { time = b.initialDate ?: Date() }
        var done = false
        fun cancel() { if (!done) { done = true; listener.onDateTimeCancel() } }
        val dateDialog = DatePickerDialog(context, { _, y, m, d ->
            cal.set(y, m, d)
            val timeDialog = TimePickerDialog(context, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
                b.maxDate?.let { if (cal.time.after(it)) cal.time = it }
                b.minDate?.let { if (cal.time.before(it)) cal.time = it }
                done = true
                listener.onDateTimeSet(cal.time)
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), b.is24HourTime)
            timeDialog.setOnDismissListener { cancel() }
            tint(timeDialog)
            timeDialog.show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        b.minDate?.let { dateDialog.datePicker.minDate = it.time }
        b.maxDate?.let { dateDialog.datePicker.maxDate = it.time }
        if (!b.notShowNow) dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Now") { _, _ -> cancel() }
        // Choosing a date opens the time dialog; any other way out of the date dialog is a cancel.
        dateDialog.setOnCancelListener { cancel() }
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> cancel() }
        tint(dateDialog)
        dateDialog.show()
    }

    private fun tint(dialog: Dialog) {
        val color = b.indicatorColor ?: b.lineColor ?: return
        dialog.setOnShowListener {
            for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL))
                (dialog as android.app.AlertDialog).getButton(which)?.setTextColor(color)
        }
    }

    /**
     * The fragment manager is stored but never used. This stub opens two plain dialogs on the
     * context given to build(), while the library shows its picker as a DialogFragment through
     * this manager.
     */
    class Builder(private val fragmentManager: FragmentManager) {
        internal var listener: SlideDateTimeListener? = null
        internal var initialDate: Date? = null
        internal var minDate: Date? = null
        internal var maxDate: Date? = null
        internal var is24HourTime = false
        internal var notShowNow = true
        internal var indicatorColor: Int? = null
        internal var lineColor: Int? = null

        fun setListener(listener: SlideDateTimeListener) = apply { this.listener = listener }
        fun setInitialDate(date: Date?) = apply { initialDate = date }
        fun setMinDate(date: Date?) = apply { minDate = date }
        fun setMaxDate(date: Date?) = apply { maxDate = date }
        fun setIs24HourTime(is24: Boolean) = apply { is24HourTime = is24 }
        fun setNotShowNow(notShowNow: Boolean) = apply { this.notShowNow = notShowNow }
        fun setIndicatorColor(color: Int) = apply { indicatorColor = color }
        fun setLineColor(color: Int) = apply { lineColor = color }
        fun build(context: Context) = SlideDateTimePicker(context, this)
    }
}
