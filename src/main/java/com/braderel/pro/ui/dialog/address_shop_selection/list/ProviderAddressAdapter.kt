/*
 * Binds each address, with its selection flag, to a ProviderAddressViewHolder and turns row taps
 * into onAddressClick calls. Every holder gets one shared listener, which forwards working-hours
 * lookups to the outer listener and redraws all rows after each click.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.dialog.provider_addresses_polygon.list.ProviderAddressViewHolder

/**
 * Provider addresses of one delivery type; the Boolean of each pair marks the selected address.
 * Rows are drawn by ProviderAddressViewHolder.
 */
class ProviderAddressAdapter(
    private var items: MutableList<Pair<ProviderAddress, Boolean>>,
    private val listener: OnAddressUpdatedListener
) : RecyclerView.Adapter<ProviderAddressViewHolder>() {

    interface OnAddressUpdatedListener {
        fun onAddressClick(address: ProviderAddress?)
        fun getWorkingHours(address: ProviderAddress): Pair<String, String>
    }

    private val holderListener = object : ProviderAddressViewHolder.ProviderAddressListener {
        override fun onItemClick(item: IHasId) {
            // A tapped item that is not a ProviderAddress is reported as null. This adapter never
            // changes a pair's Boolean; the redraw shows whatever the list holds once the callback
            // returns.
            listener.onAddressClick(item as? ProviderAddress)
            notifyDataSetChanged()
        }

        override fun getWorkingHours(address: ProviderAddress): Pair<String, String> =
            listener.getWorkingHours(address)
    }

    fun setItems(items: MutableList<Pair<ProviderAddress, Boolean>>) {
        // The list is kept by reference, not copied.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProviderAddressViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_provider_address_delivery, parent, false)
    )

    override fun onBindViewHolder(holder: ProviderAddressViewHolder, position: Int) {
        val (address, isSelected) = items[position]
        // The pair's flag is written onto the address before bind, overriding any earlier
        // isChecked value.
        address.isChecked = isSelected
        holder.bindClickListener(holderListener)
        holder.bind(address)
    }

    override fun getItemCount() = items.size
}
