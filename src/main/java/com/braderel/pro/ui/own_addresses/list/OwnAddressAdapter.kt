/*
 * RecyclerView adapter that turns a list of Address objects into rows and reports a tapped row to
 * AddressSelectedListener. setItems swaps the list and redraws every row. Each bind takes the icon
 * and title from the address type, the second line from the use type, and the check mark from
 * isChecked.
 */
package com.braderel.pro.ui.own_addresses.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address

/**
 * The client's saved addresses. Home and work rows carry their icon and title; a "FAKE" row is
 * the empty slot of a home or work address, offered to be filled. A checked row shows its mark.
 */
class OwnAddressAdapter(
    private var addressList: List<Address>,
    private val listener: AddressSelectedListener
) : RecyclerView.Adapter<OwnAddressAdapter.ViewHolder>() {

    interface AddressSelectedListener {
        fun onAddressSelected(address: Address)
    }

    fun setItems(list: List<Address>) {
        addressList = list
        // Every row is redrawn, since the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_own_address, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(addressList[position])

    override fun getItemCount() = addressList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(address: Address) {
            val context = itemView.context
            // Any type other than home or work gets the generic point icon.
            itemView.findViewById<ImageView>(R.id.iv_icon)!!.setImageResource(
                when (address.type) {
                    "home" -> R.drawable.address_home
                    "work" -> R.drawable.address_work
                    else -> R.drawable.point_brown
                }
            )
            // Other addresses use their comment as the title, or the generic address title when
            // the comment is empty. For example, type "" with comment "Gym" shows Gym.
            itemView.findViewById<TextView>(R.id.tv_title)!!.text = when (address.type) {
                "home" -> context.getString(R.string.hint_address_home)
                "work" -> context.getString(R.string.hint_address_work)
                else -> address.comment.ifEmpty { context.getString(R.string.title_address) }
            }
            // A FAKE row shows the select-address prompt instead of its label, since it stands for
            // an empty slot.
            itemView.findViewById<TextView>(R.id.tv_address)!!.text =
                if (address.useType == "FAKE") context.getString(R.string.select_address) else address.label
            // Set on every bind, to true or false, so a recycled row never keeps another address's
            // check mark.
            itemView.findViewById<ImageView>(R.id.iv_check)!!.isVisible = address.isChecked
            // Set again on each bind, so a recycled row reports the address it currently shows.
            itemView.setOnClickListener { listener.onAddressSelected(address) }
        }
    }
}
