/*
 * Shows a bottom sheet with a status icon, a title and a description, filled in when the presenter
 * calls showWarning. The root layout is inflated once, lazily, and the same instance is set as
 * content in setupDialog and searched in showWarning. The sheet opens fully expanded and closes on
 * the button, or when the back key is released.
 */
package com.braderel.pro.ui.dialog.warning

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.ui.getDrawableCompat

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

/**
 * Диалог отображения предупреждения.
 */
class WarningDialog : BottomSheetStyledMvpDialog(), WarningView
{
    // Корневой элемент
    override val root: ViewGroup by lazy {
        (View.inflate(context, R.layout.dialog_warning, null) as ViewGroup)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // Настройка внешнего вида
        dialog.setContentView(root)
        root.findViewById<CardView>(R.id.cv_got_it).setOnClickListener { dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Only the release of the back key is consumed and dismisses; every other event, the key
        // press included, returns false and keeps its default handling.
        dialog.setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            dismiss()
            true
        } else false }

        // [Полная развертка диалога]
        dialog.setOnShowListener { di ->
            (di as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!.let {
                // Forces the standard sheet container to the expanded state once shown, so the
                // whole layout is visible rather than a partial peek.
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    // Отобразить состояние
    override fun showWarning(success:Boolean, title: String, subTitle: String) {
        if (success) root.findViewById<ImageView>(R.id.iv_status)
            .setImageDrawable(requireActivity().getDrawableCompat(R.drawable.coupon_ok))
        else root.findViewById<ImageView>(R.id.iv_status)
            .setImageDrawable(requireActivity().getDrawableCompat(R.drawable.coupon_error))
        root.findViewById<TextView>(R.id.tv_status).text = title
        root.findViewById<TextView>(R.id.tv_status_description).text = subTitle
    }

    // Presenter
    val presenter by moxyPresenter { get<WarningPresenter>() }
}
