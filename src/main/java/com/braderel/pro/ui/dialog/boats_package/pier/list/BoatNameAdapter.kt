/*
 * Shows a list of boats as checkable text rows in a RecyclerView and passes each tapped boat to a
 * listener. The list comes from the secondary constructor or from setItems, which stores a copy
 * and redraws every row. onCreateViewHolder builds each row view in code, and onBindViewHolder
 * sets the row's text to the boat name and attaches its click handler. The listener is set only by
 * the secondary constructor; with the no-argument constructor it stays null and taps do nothing.
 */
package com.braderel.pro.ui.dialog.boats_package.pier.list

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat

class BoatNameAdapter():RecyclerView.Adapter<BoatNameAdapter.ViewHolder>() {

    private var boatList: MutableList<Boat> = mutableListOf()

    private var listener: DockBoatsListener? = null

    fun setItems(boatList: List<Boat>) {
        this.boatList = boatList.toMutableList()
        notifyDataSetChanged()
    }

    private var root: CheckedTextView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // root is overwritten for each new holder, so it refers only to the most recently created
        // row.
        root = CheckedTextView(parent.context).apply {
            background = parent.context?.getDrawableCompat(R.drawable.bg_timetable_checkable)
            setTextColor(parent.context?.getColorFromAttr(R.attr.content_text) ?: R.color.textColorBlack)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(4.getDp(), 0, 4.getDp(), 0)
        }
        return ViewHolder(root ?: View(parent.context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val boat = boatList[position]
        (holder.itemView as CheckedTextView).apply {
            text = boat.name
            // The handler is reattached on each bind so that a recycled row reports the boat it
            // now shows.
            setOnClickListener {
                listener?.onBoatClicked(boat)
            }
        }
    }

    interface DockBoatsListener {
        fun onBoatClicked(boat: Boat)
    }

    constructor(boatList: List<Boat>, listener: DockBoatsListener) : this() {
        this.boatList = boatList.toMutableList()
        this.listener = listener
    }

    /**
     * Returns the adapter's own list object, not a copy.
     */
    fun getItems(): List<Boat> {
        return boatList
    }

    override fun getItemCount() = boatList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
