/*
 * Bottom sheet where the user picks, with a seek bar, how many bonus points to apply to an order.
 * Moxy obtains the presenter through Koin, and the presenter calls showProfile to set the bar's
 * maximum, then may call showSelectedValue to restore an earlier choice. Moving the bar updates
 * selectedCount and the save button label. Saving stores the count through the presenter, passes
 * it to the listener and closes the sheet. Only the secondary constructor sets bonusData,
 * orderCost and listener.
 */
package com.braderel.pro.ui.dialog.bonus_selection

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.business.BonusSystem
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class BonusSelectionDialog() : BottomSheetStyledMvpDialog(), BonusSelectionView {

    override val root by lazy {
        View.inflate(context, R.layout.dialog_bonus_selection, null) as ViewGroup
    }

    val presenter by moxyPresenter { get<BonusSelectionPresenter>() }

    var orderCost: Double = 0.0

    lateinit var bonusData: BonusData

    var selectedCount: Int = 0
    var maxCount: Int = 0
    var profile: Profile? = null

    var listener: OnConfirmListener? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // Only the key release closes the sheet and is consumed. The key press returns false and
        // goes on to default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
        root.findViewById<AppCompatSeekBar>(R.id.bonus_count)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The seek bar runs from 0 to the max set in showProfile, so selectedCount stays
                // within that range.
                selectedCount = progress
                root.findViewById<AppCompatTextView>(R.id.tv_use_count)!!.text = getString(R.string.button_apply_counted, selectedCount.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })
        root.findViewById<CardView>(R.id.btn_save)!!.setOnClickListener {
            // The presenter stores the count before the listener hears of it and the sheet closes.
            presenter.setBonus(selectedCount)
            listener?.onConfirm(selectedCount)
            dismiss()
        }
    }

    constructor(orderCost: Double, bonusData: BonusData, listener: OnConfirmListener) : this() {
        this.bonusData = bonusData
        this.listener = listener
        this.orderCost = orderCost
    }

    override fun showSelectedValue(value: Int) {
        // Setting progress fires onProgressChanged, which also updates selectedCount and the
        // label. The presenter sends showProfile first, so the max is already set when this value
        // arrives.
        root.findViewById<AppCompatSeekBar>(R.id.bonus_count)!!.progress = value
    }

    override fun showProfile(profile: Profile) {
        // A sheet recreated by the framework has no bonus data or listener, so it closes itself.
        if (!::bonusData.isInitialized) {
            dismiss()
            return
        }

        this.profile = profile
        // The limit is the smaller of the count allowed for this order and the profile's whole
        // bonus balance. For example, a balance of 120.7 becomes 120, so an allowed count of 80
        // gives 80 and an allowed count of 200 gives 120.
        maxCount = BonusSystem.getAvailableBonusCount(profile, orderCost, bonusData)
        var max = profile.bonusValue.toDouble().toInt()
        if (maxCount < max) max = maxCount
        root.findViewById<AppCompatSeekBar>(R.id.bonus_count)!!.max = max
        root.findViewById<TextView>(R.id.tv_max_count)!!.text = max.toString()
    }

    interface OnConfirmListener {
        fun onConfirm(bonusCount: Int)
    }

}
