/*
 * Shows reject causes as a bottom sheet list and reports the chosen one to a listener supplied
 * through the secondary constructor. The presenter pushes causes into showCausesList, which
 * inflates one row per cause. Picking a cause with code "51" opens a comment field instead of
 * reporting at once, and the confirm button sends that code with the trimmed comment. Each report
 * is followed by a dismiss 200 ms later.
 */
package com.braderel.pro.ui.dialog.reject_causes

import android.app.Dialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.RejectCause
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class RejectCausesDialog(): BottomSheetStyledMvpDialog(), RejectCausesView
{
    private var profile: Profile? = null

    // Inflated lazily on first access with no parent, so setupDialog and the presenter callbacks
    // share one view tree.
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_reject_causes, null) as ViewGroup
    }

    // The presenter's two other dependencies are resolved from Koin by type.
    private val presenter by moxyPresenter {
        RejectCausesPresenter(requireContext(), getKoin().get(), getKoin().get())
    }

    override fun setupDialog(dialog: Dialog, style: Int)
    {
        dialog.setContentView(root)

        dialog.setOnShowListener {
            // A sheet recreated by the framework has no listener, so it closes itself.
            if (listener == null) {
                dismiss()
                return@setOnShowListener
            }

            val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(
                R.id.design_bottom_sheet
            )!!

            // Opens the sheet fully expanded instead of at its collapsed peek height.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Back closes the sheet on key release only when it is cancelable; returning true consumes
        // the event, and false leaves it to default handling.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP && this.isCancelable)
            {
                dismiss()
                true

            } else
                false
        }

        root.findViewById<CardView>(R.id.cv_confirm)!!.setOnClickListener {

            // A comment made only of spaces trims to empty and puts an error on the field instead
            // of reporting.
            if(root.findViewById<EditText>(R.id.ed_comment)!!.text.toString().trim().isNotEmpty())
            {
                listener?.onReject(RejectCause("51", root.findViewById<EditText>(R.id.ed_comment)!!.text.toString().trim()))
                root.postDelayed({ dismiss() }, 200)
            }
            else
            {
                root.findViewById<EditText>(R.id.ed_comment)!!.error = getString(R.string.order_reject_cause_empty_comment)
            }
        }
    }

    override fun showCausesList(causes: List<RejectCause>)
    {
        for(i in causes.indices)
        {
            val item = LayoutInflater.from(activity).inflate(R.layout.item_reject_cause, null)

            item.findViewById<TextView>(R.id.tv_cause)!!.text = causes[i].text

            // When the only cause has code "51", its label is hidden and the comment field and
            // keyboard are shown at once, so the row stays in the list but shows no text.
            if(causes.size == 1 && causes[0].code == "51")
            {
                item.findViewById<TextView>(R.id.tv_cause)!!.hide()
                root.findViewById<LinearLayout>(R.id.comment)!!.show()
                UiUtils.showKeyboard(requireContext(), root.findViewById(R.id.ed_comment))
            }

            item.setOnClickListener {
                // Causes other than code "51" are reported directly; code "51" reveals the comment
                // field and focuses it 200 ms later.
                if(causes[i].code != "51")
                {
                    listener?.onReject(causes[i])
                    item.postDelayed({ dismiss() }, 200)
                }
                else
                {
                    root.findViewById<LinearLayout>(R.id.comment)!!.show()
                    item.postDelayed({ root.findViewById<EditText>(R.id.ed_comment)!!.requestFocus() }, 200)
                }
            }

            root.findViewById<LinearLayout>(R.id.lv_causes)!!.addView(item)
        }
    }

    override fun showProfile(profile: Profile)
    {
        this.profile = profile
    }

    // This stays null with the no-arg constructor, and the sheet then closes as it shows.
    private var listener: OnRejectCauseSelectedListener? = null

    interface OnRejectCauseSelectedListener
    {
        fun onReject(causeItem: RejectCause)
    }

    // Only this constructor sets the listener, which the sheet needs in order to stay open.
    constructor(listener: OnRejectCauseSelectedListener) : this()
    {
        this.listener = listener
    }
}
