/*
 * Shows orders in a RecyclerView, one card per order with tariff, date, cost, status, a static map
 * or payment text, and a column of address points. setItems replaces the whole list and currency,
 * then redraws every row. onBindViewHolder first calls ViewHolder.bind, which fills the fields and
 * empties the address container, and then appends address rows through addAddressView. Because
 * holders are reused, that order matters: rows added before the clear would be wiped, and without
 * the clear a card would keep rows from an earlier order. The listener supplies the profile used
 * for the map and receives taps.
 */
package com.braderel.pro.ui.orders.list

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.MapHelper
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getDrawableCompat

import java.text.SimpleDateFormat
import java.util.Locale

class OrderListAdapter() : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    private var orderList: List<Order> = listOf()
    /**
     * dateFormat parses incoming order times written as day.month.year hours:minutes:seconds, and
     * newFormat renders them as day, full month name and hours:minutes for display.
     */
    private val newFormat = SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
    /**
     * Stays null until setItems is called, and it is appended after the cost text.
     */
    private var currency: String? = null

    private var listener: OrderListListener? = null

    /**
     * bind calls getProfile with a non-null assertion, so the adapter must have a listener whose
     * getProfile returns a profile before any row is bound.
     */
    constructor(orderList: List<Order>, listener: OrderListListener) : this() {
        this.orderList = orderList
        this.listener = listener
    }

    interface OrderListListener {
        fun onOrderSelected(order: Order)
        fun getProfile(): Profile?
    }

    /**
     * The list reference is replaced wholesale, so notifyDataSetChanged rebinds all visible rows
     * rather than animating item changes.
     */
    fun setItems(orderList: List<Order>, currency: String) {
        this.currency = currency
        this.orderList = orderList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflaterView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_list, parent, false)
        return ViewHolder(inflaterView)
    }

    override fun getItemCount(): Int = orderList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orderList[position]
        holder.bind(order)

        if (order.orderType != null && order.orderType == "SHOP") {
            // Shop orders show only the delivery (last) address
            if (order.addresses.isNotEmpty()) {
                addAddressView(holder, getCorrectLabel(order.addresses[order.addresses.size - 1]), true)
            }
        } else {
            // Only the first and the last address are shown
            for (index in 0 until order.addresses.size) {
                val address = order.addresses[index]
                if (order.addresses.size == 1) {
                    addAddressView(holder, getCorrectLabel(address), true)
                } else {
                    if (index == 0) {
                        addAddressView(holder, getCorrectLabel(address), true)
                    } else if (index == order.addresses.size - 1) {
                        addAddressView(holder, getCorrectLabel(address), false)
                    }
                }
            }
        }
    }

    private fun getCorrectLabel(address: Address): String {
        // The house is appended only if the label does not already contain it. For example, label
        // "Main St" with house "5" gives "Main St, 5", while "Main St 5" is kept as is.
        return if (!address.label.contains(address.house)) {
            "${address.label}, ${address.house}"
        } else {
            address.label
        }
    }

    private fun addAddressView(holder: ViewHolder, label: String, isRedPoint: Boolean) {
        val itemView = holder.itemView
        // The container is passed so layout params are resolved, but attachToRoot is false because
        // the row is added explicitly below.
        val view = LayoutInflater.from(itemView.context).inflate(R.layout.item_address_point,
            itemView.findViewById<LinearLayout>(R.id.ll_addresses), false)
        view.background = null
        view.findViewById<ImageView>(R.id.address_image)!!
            .setImageDrawable(
                if (isRedPoint)
                    itemView.context.getDrawableCompat(R.drawable.point_accent)
                else
                    itemView.context.getDrawableCompat(R.drawable.point_brown)
            )
        val addressLabel = view.findViewById<TextView>(R.id.address_label)!!

        // Empty labels and the transient texts for locating, loading or unsupported addresses all
        // display as the GPS-address text.
        val defaultLabel = if (label.isEmpty() || label == itemView.context.getString(R.string.address_by_gps)
            || label == itemView.context.getString(R.string.locating)
            || label == itemView.context.getString(R.string.loading)
            || label == itemView.context.getString(R.string.not_supported_by_service)) {
            itemView.context.getString(R.string.address_by_gps)
        } else {
            label
        }

        addressLabel.text = defaultLabel
        addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        val ll = itemView.findViewById<LinearLayout>(R.id.ll_addresses)!!
        // Inserting at childCount appends, so rows appear top to bottom in the order
        // addAddressView is called.
        ll.addView(view, ll.childCount)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(order: Order) {
            // Throws if the listener is missing or returns no profile, and this happens even for
            // shop orders that never use it.
            val profile = listener?.getProfile()!!

            val byShop = order.orderType == "SHOP"

            itemView.findViewById<TextView>(R.id.tv_tariff)!!.visibility = if (!byShop) View.VISIBLE else View.GONE
            if (!byShop) itemView.findViewById<TextView>(R.id.tv_tariff)!!.text = order.tariffName

            // SimpleDateFormat.parse throws ParseException if orderTime does not match
            // dateFormat's pattern.
            itemView.findViewById<TextView>(R.id.tv_date)!!.text =
                newFormat.format(dateFormat.parse(order.orderTime))


            itemView.findViewById<TextView>(R.id.tv_summary_cost)!!.text =
                if (order.summaryCost != null)
                    "${RoundUtils.normalizeCost(order.summaryCost ?: "0.00")} $currency"
                else
                    ""

            // Status ids "52" and "108" are new orders, "38" is completed but not paid
            if (order.statusId == "52" || order.statusId == "108") {
                itemView.findViewById<TextView>(R.id.tv_status)!!.setText(R.string.status_new)
            } else if (order.statusId == "38") {
                itemView.findViewById<TextView>(R.id.tv_status)!!.setText(R.string.status_completed_not_paid)
            } else if (order.status == "completed") {
                itemView.findViewById<TextView>(R.id.tv_status)!!.setText(R.string.status_completed)
            }  else if (order.status == "rejected") {
                itemView.findViewById<TextView>(R.id.tv_status)!!.setText(R.string.status_rejected)
            } else {
                itemView.findViewById<TextView>(R.id.tv_status)!!.setText(order.statusLabel)
            }

            // Clears rows left from the order this holder last showed, so that onBindViewHolder's
            // appended rows are the only ones present.
            itemView.findViewById<LinearLayout>(R.id.ll_addresses)!!.removeAllViews()

            if (order.addresses.isNotEmpty()) {

                // The map appears only for non-shop orders that have addresses, and shop cards
                // show payment text in its place.
                itemView.findViewById<ImageView>(R.id.iv_map)!!.visibility =
                    if (order.orderType != null && byShop) View.GONE else View.VISIBLE

                if (order.orderType != null && byShop) {
                    // For shop orders, terminal payment gets a delivery-specific wording, and
                    // every other type uses the shared payment label.
                    val paymentType = if (order.paymentType.equals("CARD_TERMINAL"))
                        itemView.context.getString(R.string.payment_type_terminal_delivery)
                    else
                        BusinessUtils.getPaymentLabel(itemView.context, order.paymentType)
                    itemView.findViewById<TextView>(R.id.tv_payment_type)!!.text = paymentType
                } else {
                    // Builds a static map URI from the profile and all addresses. The placeholder
                    // shows both while loading and when the load fails.
                    GlideApp.with(itemView.context)
                        .load(
                            MapHelper.getStaticMapUri(
                                itemView.context,
                                profile,
                                order.addresses,
                                order,
                                ""
                            )!!
                        )
                        .placeholder(R.drawable.placeholder_provider)
                        .error(R.drawable.placeholder_provider)
                        .into(itemView.findViewById(R.id.iv_map))

                    itemView.findViewById<TextView>(R.id.tv_payment_type)!!.text =
                        BusinessUtils.getPaymentLabel(itemView.context, order.paymentType)
                }

            } else {
                itemView.findViewById<ImageView>(R.id.iv_map)!!.visibility = View.GONE
            }

            // Runs for every order, whichever branch above was taken, so the payment icon is
            // always refreshed.
            val icon = BusinessUtils.getPaymentIcon(itemView.context, order.paymentType)
            itemView.findViewById<TextView>(R.id.tv_payment_type)!!
                .setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

            // A new listener replaces the previous one on each bind, so taps report this holder's
            // current order. Repeat taps within 400 ms are debounced.
            itemView.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onOrderSelected(order)
                }
            })
        }
    }

}
