/*
 * Shows a bottom sheet with two day wheels, start and end, and reports the chosen range to a
 * listener. Each wheel position i stands for today plus i−1 days, matching the labels from
 * getDatesFromCalender. On save, both positions become a start-of-day and an end-of-day time. If
 * the end is not before the start, the listener gets the times and positions and the dialog
 * closes; otherwise a snackbar shows an error. The Moxy presenter comes from Koin, but this class
 * calls none of its methods.
 */
package com.braderel.pro.ui.dialog.date_selection

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.ui.UiUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class DateSelectionDialog() : BottomSheetStyledMvpDialog(), DateSelectionView {
    val presenter by moxyPresenter { getKoin().get<DateSelectionPresenter>() }

    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_date_selection, null) as ViewGroup }

    private var listener: OnDateUpdatedListener? = null
    /**
     * These are wheel positions, not dates, and must lie in 0..15. With the no-argument
     * constructor both stay 1 (today) and listener stays null, so saving only dismisses.
     */
    private var selectedStart = 1
    private var selectedEnd = 1
    /**
     * Built once, when the object is created, so the labels count from that day.
     */
    private var dates = getDatesFromCalender()

    constructor(start: Int, end: Int, listener: OnDateUpdatedListener) : this() {
        this.selectedStart = start
        this.selectedEnd = end
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        root.findViewById<NumberPicker>(R.id.date_start).minValue = 0
        // Sixteen labels give positions 0 to 15.
        root.findViewById<NumberPicker>(R.id.date_start).maxValue = dates.size -1
        root.findViewById<NumberPicker>(R.id.date_start).setFormatter { i -> dates[i] }
        root.findViewById<NumberPicker>(R.id.date_start).displayedValues = dates
        root.findViewById<NumberPicker>(R.id.date_start).value = selectedStart
        // Without wrapping, scrolling stops at yesterday and at the last day instead of cycling
        // round.
        root.findViewById<NumberPicker>(R.id.date_start).wrapSelectorWheel = false

        root.findViewById<NumberPicker>(R.id.date_end).minValue = 0
        root.findViewById<NumberPicker>(R.id.date_end).maxValue = dates.size -1
        root.findViewById<NumberPicker>(R.id.date_end).setFormatter { i -> dates[i] }
        root.findViewById<NumberPicker>(R.id.date_end).displayedValues = dates
        root.findViewById<NumberPicker>(R.id.date_end).value = selectedEnd
        root.findViewById<NumberPicker>(R.id.date_end).wrapSelectorWheel = false

        root.findViewById<CardView>(R.id.cv_save).setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()

            // The position minus one is the day offset from today. For example, position 0 gives
            // −1 (yesterday) and position 3 gives today + 2.
            startCalendar.add(Calendar.DATE, root.findViewById<NumberPicker>(R.id.date_start).value - 1)
            endCalendar.add(Calendar.DATE, root.findViewById<NumberPicker>(R.id.date_end).value - 1)

            // The start is taken at the beginning of its day and the end at the close of its day,
            // so picking the same day on both wheels gives a full-day range that passes the check
            // below.
            val startDate = DateUtils.getDayStartTime(startCalendar.time)
            val endDate = DateUtils.getDayEndTime(endCalendar.time)

            // For example, start position 4 with end position 2 fails this check, and the dialog
            // stays open.
            if (endDate.time >= startDate.time) {
                // The positions are passed as well as the times so a caller can reopen the dialog
                // with the same choice through the three-argument constructor.
                listener?.onDateUpdated(startDate.time, endDate.time,
                        root.findViewById<NumberPicker>(R.id.date_start).value,
                        root.findViewById<NumberPicker>(R.id.date_end).value)
                dismiss()
            } else {
                UiUtils.showSnackBar(getString(R.string.error_wrong_selected_time), dialog.window?.decorView, requireActivity())
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back key is acted on only on ACTION_UP, which consumes it. Every other key or action
        // returns false and is handled as usual.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else {
                false
            }
        })
        return dialog
    }

    // Yesterday followed by the next fifteen days; index 1 is today.
    private fun getDatesFromCalender(): Array<String> {
        val dates = ArrayList<String>()
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd MMMM", Locale.getDefault())

        cal.add(Calendar.DATE, -1)
        dates.add(sdf.format(cal.time))

        for (v in 0..14) {
            cal.add(Calendar.DATE, 1)
            dates.add(sdf.format(cal.time))
        }

        return dates.toTypedArray()
    }

    /**
     * startValue and endValue are epoch milliseconds; startIndex and endIndex are wheel positions.
     */
    interface OnDateUpdatedListener {
        fun onDateUpdated(startValue: Long, endValue: Long, startIndex: Int, endIndex: Int)
    }
}
