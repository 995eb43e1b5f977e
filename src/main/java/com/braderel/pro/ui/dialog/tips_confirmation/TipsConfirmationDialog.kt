/*
 * Shows a bottom sheet that asks the user to confirm a tip, and tells a listener whether the tip
 * was accepted or rejected. The secondary constructor fills the profile, tip, total cost and
 * listener before the sheet is shown. setupDialog then works out the tip amount, writes it with
 * the currency symbol into the title and wires the two buttons. The presenter later pushes a
 * profile through showProfile, which only stores it. Accept, reject and cancel notify the
 * listener, while back only dismisses the sheet.
 */
package com.braderel.pro.ui.dialog.tips_confirmation

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.util.Pair

import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

class TipsConfirmationDialog() : BottomSheetStyledMvpDialog(), TipsConfirmationView {

    /**
     * A sheet recreated by the framework goes through the empty constructor and leaves these
     * fields unset, which is why setupDialog checks tip.
     */
    constructor(profile: Profile, tip: Pair<WorkerTipsType, Float>, summaryCost: String, listener: TipActionListener) : this() {
        this.profile = profile
        this.tip = tip
        this.summaryCost = summaryCost
        this.listener = listener
    }

    interface TipActionListener {
        fun onTipAccepted()
        fun onTipRejected()
    }

    /**
     * Inflated once on first use, and shared by setupDialog and every view lookup below.
     */
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_tip_confirmation, null) as ViewGroup }

    val presenter: TipsConfirmationPresenter by moxyPresenter { get() }

    lateinit var profile: Profile
    lateinit var tip: Pair<WorkerTipsType, Float>
    /**
     * Must parse as a Double, because percent tips multiply it. A fixed tip never reads it.
     */
    private var summaryCost: String = "0.00"

    var listener: TipActionListener? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.apply {
            setContentView(root)

            // Acting only on key release keeps the press and the release from both acting.
            // Returning true consumes the key, so back dismisses without onCancel and without
            // telling the listener.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    this@TipsConfirmationDialog.dismiss()

                    true
                } else false
            }
        }

        // A sheet recreated by the framework has no tip, so it closes itself.
        if (!::tip.isInitialized) {
            dialog.setOnShowListener { dismiss() }
            return
        }

        // Percent tips are a share of the total. For example, a tip of 10f on "250.00" gives 10 /
        // 100 = 0.1 and 250.0 × 0.1 = 25.0, which goes to formatPrice. A fixed tip's Float is
        // itself the amount, so 50f reaches normalizeCost as "50.0".
        val tipAmount = if (tip.first == WorkerTipsType.PERCENT) {
            RoundUtils.formatPrice(summaryCost.toDouble() * (tip.second / 100))
        } else {
            RoundUtils.normalizeCost(tip.second.toString())
        }

        // profile must already be set here, from the constructor or from showProfile. The symbol
        // is passed with a leading space.
        root.findViewById<TextView>(R.id.title)!!.text = getString(R.string.tips_quantity_will_be_debited, tipAmount, " ${BusinessUtils.getCurrencySymbol(requireContext(),
                profile.balanceCurrency)}")

        root.findViewById<Button>(R.id.btn_accept)!!.setOnClickListener {
            listener?.onTipAccepted()
            dismiss()
        }

        root.findViewById<Button>(R.id.btn_reject)!!.setOnClickListener {
            listener?.onTipRejected()
            dismiss()
        }
    }

    /**
     * Cancelling counts as a rejection. The accept and reject buttons call dismiss instead, which
     * does not come through here, so they never report twice.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onTipRejected()
    }

    /**
     * The title is not redrawn here, so it keeps the currency of whichever profile was set when
     * setupDialog ran.
     */
    override fun showProfile(profile: Profile) {
        this.profile = profile
    }
}
