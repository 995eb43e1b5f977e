/*
 * Displays a list of addresses as tappable rows and reports the tapped address to an optional
 * listener. setItems swaps in a new list and redraws every row. For each row, bind picks an icon
 * from useType, and from type for saved entries. It then chooses a two-line layout (tv_label over
 * tv_street) or a single large label (tv_label_big) and fills in the text. Finally it attaches a
 * click handler that passes that row's Address to the listener.
 */
package com.braderel.pro.ui.dialog.autocomplete.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getDrawableCompat

import kotlinx.android.synthetic.main.item_address_autocomplete.view.*

class AutocompleteAddressAdapter() : RecyclerView.Adapter<AutocompleteAddressAdapter.AutocompleteViewHolder>() {

    // The listener is read at click time, so it can be set after rows are bound; while it is null,
    // taps do nothing.
    var listener: AddressSelectedListener? = null

    constructor(listener: AddressSelectedListener) : this() {
        this.listener = listener
    }

    private var addressList: List<Address> = emptyList()

    // Stores the given list as-is and rebinds every row, with no diffing.
    fun setItems(addressList: List<Address>) {
        this.addressList = addressList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = addressList.size

    override fun onBindViewHolder(holder: AutocompleteViewHolder, position: Int) = holder.bind(
        addressList[position]
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutocompleteViewHolder = AutocompleteViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_address_autocomplete, parent, false)
    )


    inner class AutocompleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(address: Address) {

            with(itemView) {

                // Any useType not listed, including null, gets the clock icon; a SAVED entry with
                // type "work" gets address_work.
                val resId = when (address.useType) {
                    "CURRENT" -> R.drawable.address_on_map
                    "SELECT_ON_THE_MAP" -> R.drawable.address_on_map
                    "SAVED" -> {
                        when (address.type) {
                            "home" -> R.drawable.address_home
                            "work" -> R.drawable.address_work
                            else -> R.drawable.address_other
                        }
                    }
                    "AUTOCOMPLETE" -> R.drawable.address_on_map
                    else -> R.drawable.clock
                }
                iv_start.setImageDrawable(getDrawableCompat(context,resId))

                val isMapSelect = address.useType == "SELECT_ON_THE_MAP"

                // Example: an AUTOCOMPLETE entry with city "Rome", an empty label and a non-empty
                // street is two-line; the same entry with an empty city shows only tv_label_big.
                val isMultiLine =
                    (!isMapSelect
                        && address.useType != "CURRENT")
                            && address.city.isNotEmpty()
                            && (address.label.isNotEmpty() || address.street.isNotEmpty())

                tv_label.visibility = if (isMultiLine) View.VISIBLE else View.GONE
                tv_street.visibility = if (isMultiLine) View.VISIBLE else View.GONE
                tv_label_big.visibility = if (!isMultiLine) View.VISIBLE else View.GONE

                if (address.useType == "SELECT_ON_THE_MAP"
                    || address.useType == "CURRENT") {

                    val tresId = when (address.useType) {
                        "SELECT_ON_THE_MAP" -> R.string.select_on_map
                        else -> R.string.current_location
                    }
                    tv_label_big.text = context.getString(tresId)
                }
                else if (address.useType == "SAVED"
                    && address.comment.isNotEmpty()) {

                    tv_label.text = address.comment
                    tv_street.text = address.city
                    tv_label_big.text = address.comment
                }
                else {
                    tv_label_big.text = address.label
                    // When both label and street are empty, the two-line views keep stale text,
                    // but isMultiLine is false then, so they stay hidden.
                    if (address.label.isNotEmpty() || address.street.isNotEmpty()) {
                        tv_label.text = address.label
                        tv_street.text = address.city
                    }
                }

                // The handler is replaced on every bind, so a recycled row reports the address it
                // currently shows.
                setOnClickListener(object : DebouncingClickListener(400L) {
                    override fun doClick(v: View) {
                        listener?.onAddressSelected(address)
                    }
                })

            }
        }
    }

    interface AddressSelectedListener {
        fun onAddressSelected(address: Address)
    }
}
