/*
 * Binds one tariff option as a selectable row: its name, a radio button that is checked when the
 * option's count is nonzero, and its price followed by the listener's currency. bindClickListener
 * must run before bind, because bind reads the currency from the listener and passes taps on the
 * row layout back to it.
 */
package com.braderel.pro.ui.dialog.wishes.list

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class AdditionalWishesViewHolder(itemView: View): BaseViewHolder<TariffOption>(itemView) {

    private var listener: OnAdditionalWishesListener? = null

    interface OnAdditionalWishesListener: OnItemClickListener {
        val currency: String
        fun onAdditionalWishesClick(option: TariffOption)
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The cast throws on null or on any listener that does not implement
        // OnAdditionalWishesListener, because the target type is non-null.
        this.listener = listener as OnAdditionalWishesListener
    }

    override fun bind(data: IHasId) {
        itemView.apply {

            val tariffOption = data as TariffOption

            // set name
            findViewById<TextView>(R.id.name_wishes).text = tariffOption.name
            // set radio button state
            findViewById<AppCompatRadioButton>(R.id.radioButton).isChecked = (tariffOption.count != 0)
            // set price
            findViewById<TextView>(R.id.price_wishes).text = "${tariffOption.price} ${listener?.currency}"
            // set click listener
            findViewById<ConstraintLayout>(R.id.radio_group_wishes).setOnClickListener {
                listener?.onAdditionalWishesClick(tariffOption)
            }
        }
    }

}
