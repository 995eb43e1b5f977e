/*
 * Edits a working copy of the stops. A RecyclerView adapter and its touch helper change
 * addressList in place, and an autocomplete dialog replaces or appends one stop. Only Save reports
 * the list to the listener. Picking the map option instead forwards the autocomplete's index to
 * onMapSelected and closes the sheet without saving.
 */
package com.braderel.pro.ui.dialog.address_selection

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.view.recyclerview.touch.ItemTouchHelperAdapter
import com.braderel.pro.ui.view.recyclerview.touch.ItemTouchHelperViewHolder
import com.braderel.pro.ui.view.recyclerview.touch.SimpleItemTouchHelperCallback
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show

/**
 * The stops after the pickup: tap one to change it, drag to reorder, swipe to remove, add a new
 * one. Save hands the edited list to the listener. Point indexes count the pickup as 0, so stop i
 * of this list is point i + 1.
 */
class AddressSelectionDialog() : BottomSheetStyledDialog() {

    /**
     * A copy made by toMutableList in the secondary constructor, so drags, swipes and edits touch
     * only this dialog's list until Save.
     */
    private var addressList: MutableList<Address> = mutableListOf()
    private var anchor: LatLng? = null
    private var withMapSelection = false
    private var listener: OnAddressUpdatedListener? = null
    private var autocompleteDialog: AutocompleteDialog? = null
    private val adapter = StopAdapter()

    /**
     * The empty primary constructor leaves every field at its default; this constructor fills them
     * in.
     */
    constructor(
        addresses: List<Address>,
        anchor: LatLng,
        withMapSelection: Boolean,
        listener: OnAddressUpdatedListener
    ) : this() {
        this.addressList = addresses.toMutableList()
        this.anchor = anchor
        this.withMapSelection = withMapSelection
        this.listener = listener
    }

    interface OnAddressUpdatedListener {
        fun onAddressesUpdated(addresses: MutableList<Address>)
        fun onMapSelected(index: Int)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_address_selection, null)
        dialog.setContentView(root)
        val rvAddresses = root.findViewById<RecyclerView>(R.id.rv_addresses)
        rvAddresses.adapter = adapter
        ItemTouchHelper(SimpleItemTouchHelperCallback(adapter)).attachToRecyclerView(rvAddresses)
        root.findViewById<View>(R.id.tv_add_address)!!.setOnClickListener { openAutocomplete(addressList.size) }
        root.findViewById<View>(R.id.btn_save)!!.setOnClickListener {
            listener?.onAddressesUpdated(addressList)
            dismiss()
        }
    }

    /**
     * position is an index in addressList: either an existing stop, or addressList.size for a new
     * one. A new autocomplete dialog is built only when isNotShowing returns true for the previous
     * one.
     */
    private fun openAutocomplete(position: Int) {
        if (!autocompleteDialog.isNotShowing()) return
        val location = anchor
        autocompleteDialog = AutocompleteDialog.newInstance(Bundle().apply {
            // Point numbers count the pickup as 0. With three stops, adding gives position 3 and
            // point 4, while tapping the first stop sends point 1.
            putInt("point_num_key", position + 1)
            putString("point_label", addressList.getOrNull(position)?.label ?: "")
            putBoolean("show_current_location", false)
            putBoolean("show_map_selection", withMapSelection)
            // The coordinates go as two strings, latitude then longitude, and only when an anchor
            // exists.
            if (location != null)
                putStringArrayList("user_coords", arrayListOf(location.latitude.toString(), location.longitude.toString()))
        })
        autocompleteDialog?.listener = object : AutocompleteDialog.OnAddressSelectedListener {
            override fun onAddressSelected(address: Address, index: Int) {
                if (address.useType == "SELECT_ON_THE_MAP") {
                    listener?.onMapSelected(index)
                    dismiss()
                    return
                }
                // position was captured when the autocomplete opened. An index inside the list
                // replaces that stop; otherwise the address is appended.
                if (position < addressList.size) addressList[position] = address else addressList.add(address)
                adapter.notifyDataSetChanged()
            }
        }
        autocompleteDialog?.show(childFragmentManager)
    }

    private inner class StopAdapter : RecyclerView.Adapter<StopViewHolder>(), ItemTouchHelperAdapter {
        override fun getItemCount() = addressList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StopViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_address_selection, parent, false)
        )

        override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
            holder.tvAddress.text = addressList[position].label
            // bindingAdapterPosition is read at tap time, so after drags and swipes the tap edits
            // the stop now shown in that row.
            holder.itemView.setOnClickListener { openAutocomplete(holder.bindingAdapterPosition) }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // Moves one stop. With [A, B, C], moving 0 to 2 removes A to leave [B, C], then
            // inserts it at 2, giving [B, C, A].
            addressList.add(toPosition, addressList.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemDismiss(position: Int) {
            // A swipe deletes the stop from the working list at once, so it is missing from the
            // result if Save follows.
            addressList.removeAt(position)
            notifyItemRemoved(position)
        }

        override fun onItemDropped() {}

        override fun isAllowChangeBetweenPositions(viewType: Int, start: Int, end: Int) = true
    }

    /**
     * Dims the row to 60% opacity in onItemSelected and restores full opacity in onItemClear.
     */
    private class StopViewHolder(view: View) : RecyclerView.ViewHolder(view), ItemTouchHelperViewHolder {
        val tvAddress: TextView = view.findViewById(R.id.tv_address)!!

        override fun onItemSelected() {
            itemView.alpha = 0.6f
        }

        override fun onItemClear() {
            itemView.alpha = 1f
        }
    }
}
