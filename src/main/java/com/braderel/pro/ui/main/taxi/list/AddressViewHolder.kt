/*
 * Shows one Address as a list row: picks an icon from its useType (and, for saved addresses, from
 * its type), chooses between a two-line label and city layout and a single large line, and sends
 * row clicks to the stored listener. bindClickListener only stores the listener, and the click
 * handler reads it at click time, so the two calls can come in either order.
 */
package com.braderel.pro.ui.main.taxi.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getDrawableCompat

class AddressViewHolder(itemView: View) : BaseViewHolder<Address>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        // The cast throws if the adapter hands this holder anything other than an Address.
        val address = data as Address
        itemView.apply {
            // For example, "SAVED" with type "work" gives address_work. "AUTOCOMPLETE",
            // "SELECT_ON_THE_MAP" and "CURRENT" all give address_on_map. Any other useType gets
            // the clock icon.
            val resId = when (address.useType) {
                "SAVED" -> {
                   when (address.type) {
                       "home" -> R.drawable.address_home
                       "work" -> R.drawable.address_work
                       else -> R.drawable.address_other
                   }
                }
                "AUTOCOMPLETE" -> {
                    R.drawable.address_on_map
                }
                "SELECT_ON_THE_MAP" -> {
                    R.drawable.address_on_map
                }
                "CURRENT" -> {
                    R.drawable.address_on_map
                }
                else -> R.drawable.clock
            }
            findViewById<ImageView>(R.id.iv_start).setImageDrawable(getDrawableCompat(context, resId))

            val tvLabel = findViewById<TextView>(R.id.tv_label)
            val tvStreet = findViewById<TextView>(R.id.tv_street)
            val tvLabelBig = findViewById<TextView>(R.id.tv_label_big)

            val viewTitle = address.useType == "SELECT_ON_THE_MAP"
            // A single large line is shown when there is not enough data for the two-line layout
            val singleText = viewTitle || address.useType == "CURRENT" || address.city.isEmpty() || (address.label.isEmpty() && address.street.isEmpty())
            tvLabel.visibility = if (singleText) View.GONE else View.VISIBLE
            tvStreet.visibility = if (singleText) View.GONE else View.VISIBLE
            tvLabelBig.visibility = if (singleText) View.VISIBLE else View.GONE
            // Trace: "AUTOCOMPLETE" with city "Rome" and both label and street empty. singleText
            // is true, so the else branch runs. The large line gets the empty label, and the small
            // views keep their text from an earlier bind, though they stay hidden.
            if (viewTitle || address.useType == "CURRENT") {
                tvLabelBig.text = context.getString(if (viewTitle) R.string.select_on_map else R.string.current_location)
            } else if (address.useType == "SAVED" && address.comment.isNotEmpty()) {
                // The comment is set on both the small and the large label, so a saved address
                // with an empty city still shows it.
                tvLabel.text = address.comment
                tvStreet.text = address.city
                tvLabelBig.text = address.comment
            } else {
                tvLabelBig.text = address.label
                if (address.label.isNotEmpty() || address.street.isNotEmpty()) {
                    tvLabel.text = address.label
                    tvStreet.text = address.city
                }
            }

            // A new listener replaces the old one on each bind. The address it captures is the one
            // from this bind.
            setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(address)
                }
            })
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
