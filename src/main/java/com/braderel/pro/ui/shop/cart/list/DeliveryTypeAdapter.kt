/*
 * Lists the available delivery options as rows, each with a selected flag, and reports a click on
 * an unselected option to a DeliveryTypeListener. Which option is selected comes only from the
 * list passed to setItems or the constructor. The public cost and zone fields are read on every
 * bind, so callers set them and then rebind. For DELIVERY, a null deliveryCost shows a spinner
 * instead of a price. A note explains an out-of-zone address or a basket below the minimum.
 */
package com.braderel.pro.ui.shop.cart.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.other.DeliveryType
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils

class DeliveryTypeAdapter() : RecyclerView.Adapter<DeliveryTypeAdapter.DeliveryTypeViewHolder>() {

    /**
     * The first value of each pair marks the selected option.
     */
    private var typeList: List<Pair<Boolean, DeliveryType>> = emptyList()
    /**
     * A null value here means the cost is still loading; the fields below are read only when rows
     * bind.
     */
    var minCost: Double? = 0.0
    var currentCost: Double? = 0.0
    var deliveryCost: Double? = 0.0
    var addressIsInCity: Boolean = true
    var isExceedsMinimumPrice: Boolean = true

    var currency: String? = null
    private var listener: DeliveryTypeListener? = null

    /**
     * The no-arg primary constructor leaves currency and listener null; this one fills in all
     * three.
     */
    constructor(currency: String, typeList: List<Pair<Boolean, DeliveryType>>, listener: DeliveryTypeListener) : this() {
        this.currency = currency
        this.listener = listener
        this.typeList = typeList
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    fun setItems(typeList: List<Pair<Boolean, DeliveryType>>) {
        this.typeList = typeList
        notifyDataSetChanged()
    }

    interface DeliveryTypeListener {
        fun onItemClick(type: DeliveryType)
    }

    override fun getItemCount() = typeList.size

    override fun onBindViewHolder(viewHolder: DeliveryTypeViewHolder, position: Int) {
        val dataItem = typeList[position]
        viewHolder.bind(dataItem.second)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DeliveryTypeViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_delivery_type, viewGroup, false)
        return DeliveryTypeViewHolder(view)
    }

    inner class DeliveryTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(type: DeliveryType) {
            itemView.run {
                this@DeliveryTypeAdapter.run {
                    // Captured at bind time and reused later inside the click handler.
                    val position = bindingAdapterPosition

                    // The spinner and the price are mutually exclusive for DELIVERY; other types
                    // always show a price.
                    findViewById<ProgressBar>(R.id.progress_bar)!!.isVisible = type == DeliveryType.DELIVERY && deliveryCost == null
                    findViewById<TextView>(R.id.tv_price)!!.isVisible = !(type == DeliveryType.DELIVERY && deliveryCost == null)

                    findViewById<TextView>(R.id.tv_description)!!.isVisible = type == DeliveryType.DELIVERY && (!isExceedsMinimumPrice || !addressIsInCity)

                    // A radio indicator is shown only when there is a choice to make; 0 sets no
                    // drawable.
                    val drawable = if (typeList.size > 1) {
                        R.drawable.selector_radiobutton
                    } else {
                        0
                    }

                    findViewById<CheckedTextView>(R.id.tv_delivery_type)!!.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
                    findViewById<CheckedTextView>(R.id.tv_delivery_type)!!.isChecked = typeList[position].first
                    findViewById<CheckedTextView>(R.id.tv_delivery_type)!!.text =
                        BusinessUtils.getDeliveryDescription(context, BusinessUtils.getDeliveryTypeString(type))
                    when (type) {
                        DeliveryType.DELIVERY -> {
                            findViewById<TextView>(R.id.tv_price)!!.text = "${RoundUtils.roundPrice(deliveryCost)} $currency"
                            // The out-of-zone message takes precedence over the minimum-order
                            // shortfall.
                            if (!addressIsInCity) {
                                findViewById<TextView>(R.id.tv_description)!!.text = context.getString(R.string.address_is_not_in_delivery_zone)
                            } else if (!isExceedsMinimumPrice) {
                                // Example: minCost 500 and currentCost 320 give roundPrice(180.0)
                                // followed by the currency.
                                val orderMissingAmount = "${RoundUtils.roundPrice((minCost ?: 0.0) - (currentCost ?: 0.0))} $currency"
                                findViewById<TextView>(R.id.tv_description)!!.text = context.getString(R.string.courier_description, orderMissingAmount)
                            }
                        }
                        else -> {
                            // Every non-delivery type is labelled free.
                            findViewById<TextView>(R.id.tv_price)!!.text = context.getString(R.string.free)
                        }
                    }
                    setOnClickListener {
                        // Clicks on the already-selected option, or on the only option, are
                        // ignored.
                        if (!typeList[position].first && typeList.size > 1) {
                            listener?.onItemClick(type)
                        }
                    }
                }
            }
        }
    }
}
