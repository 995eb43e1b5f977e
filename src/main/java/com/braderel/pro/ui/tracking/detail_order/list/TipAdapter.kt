/*
 * Binds each (type, value) pair to a row labelled with either a percent sign or a currency symbol,
 * and keeps one adapter-wide checked position that every bind compares against.
 */
package com.braderel.pro.ui.tracking.detail_order.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils

/**
 * Tip variants for the worker: an amount in the profile's currency or a percentage of the cost.
 * The tapped variant stays checked until clearCheckState.
 */
class TipAdapter(
    private val tipList: List<Pair<WorkerTipsType, Float>>,
    private val listener: TipListener
) : RecyclerView.Adapter<TipAdapter.ViewHolder>() {

    interface TipListener {
        fun onTipSelected(tip: Pair<WorkerTipsType, Float>)
    }

    /**
     * Read on every bind, so setCurrency rebinds all rows to show the new symbol.
     */
    private var currency: String = ""
    /**
     * NO_POSITION means that no row is checked.
     */
    private var checkedPosition = RecyclerView.NO_POSITION

    fun setCurrency(currency: String) {
        this.currency = currency
        notifyDataSetChanged()
    }

    fun clearCheckState() {
        checkedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tip, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(tipList[position], position)

    override fun getItemCount() = tipList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(tip: Pair<WorkerTipsType, Float>, position: Int) {
            // The float is rounded as a price before display, for both percent and amount
            // variants.
            val value = RoundUtils.roundPrice(tip.second.toDouble())
            itemView.findViewById<TextView>(R.id.tv_tip)!!.text = when (tip.first) {
                WorkerTipsType.PERCENT -> "$value %"
                else -> "$value ${BusinessUtils.getCurrencySymbol(itemView.context, currency)}"
            }
            // isSelected is set on every bind, so a recycled row never keeps the look of a row it
            // showed before.
            itemView.isSelected = position == checkedPosition
            itemView.setOnClickListener {
                // bindingAdapterPosition is read at tap time, not taken from the position captured
                // at bind.
                checkedPosition = bindingAdapterPosition
                // A full rebind clears the previous row's selection and marks the new one before
                // the listener hears of the tap.
                notifyDataSetChanged()
                listener.onTipSelected(tip)
            }
        }
    }
}
