/*
 * Binds one provider address row in a list: a selection mark, a title and a secondary address line
 * chosen from the label, street, house and city, and a period line. Working hours and clicks come
 * from the listener set through bindClickListener, so that call must happen before bind for the
 * hours to appear.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import kotlin.Pair

class ProviderAddressViewHolder(itemView: View) :
    BaseViewHolder<ProviderAddress>(itemView) {

    /**
     * Null when the supplied listener is not a ProviderAddressListener; bind then shows no working
     * hours and clicks do nothing.
     */
    private var listener: ProviderAddressListener? = null

    interface ProviderAddressListener : OnItemClickListener {
        fun getWorkingHours(address: ProviderAddress): Pair<String, String>?
    }

    override fun bind(data: IHasId) {
        val item = data as ProviderAddress

        itemView.findViewById<ImageView>(R.id.iv_selected)!!.visibility =
            if (item.isChecked) View.VISIBLE else View.GONE

        if (item.label.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_label)!!.text = item.label

            // The label already names the street, so the second line is hidden rather than
            // repeating it.
            if (item.label == item.street) {
                itemView.findViewById<TextView>(R.id.tv_address)!!.hide()
            } else if (item.street.isEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_address)!!.text = item.city
                itemView.findViewById<TextView>(R.id.tv_address)!!.show()
            } else {
                // For example street "Main St" and house "12" give "Main St, 12"; an empty house
                // gives the street alone.
                val address =
                    if (item.house.isNotEmpty()) item.street + ", " + item.house else item.street

                itemView.findViewById<TextView>(R.id.tv_address)!!.text = address
                itemView.findViewById<TextView>(R.id.tv_address)!!.show()
            }
        } else {
            itemView.findViewById<TextView>(R.id.tv_label)!!.text = item.street + ", " + item.house
            itemView.findViewById<TextView>(R.id.tv_address)!!.hide()
        }

        val workingHours = listener?.getWorkingHours(item)
        // A pair ("09:00", "18:00") becomes "09:00 – 18:00"; a null pair leaves this null.
        val checkoutWorkingHours = workingHours?.let { "${it.first} \u2013 ${it.second}" }

        // Falls back to the working hours when the address has no period text
        itemView.findViewById<TextView>(R.id.tv_period)!!.text =
            (item.periodText?.takeIf { it.isNotEmpty() } ?: checkoutWorkingHours)

        itemView.setOnClickListener {
            listener?.onItemClick(item)
        }
    }


    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as? ProviderAddressListener
    }
}
