/*
 * Shows trip segments as a list in which each row reads as a from-to address label and the row at
 * the current index carries a selection mark. Tapping a row only reports its position to the
 * listener; the adapter never moves the mark itself, so the caller changes it through setIndex and
 * a rebind, for example setItems, which swaps the segment list and profile and redraws every row.
 */
package com.braderel.pro.ui.dialog.trip_route_selection.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.util.business.BusinessUtils

class TripSegmentAdapter() : RecyclerView.Adapter<TripSegmentAdapter.ViewHolder>() {

    /**
     * Assigned only by the five-argument constructor, so rows can be bound only after that
     * constructor has run.
     */
    private lateinit var context: Context
    private var segmentList: List<Segment> = listOf()
    private var index: Int = 0
    private lateinit var profile: Profile
    private var listener:SegmentSelectionListener? = null
    interface SegmentSelectionListener {fun onSegmentSelected(segmentIndex: Int)}

    constructor(
        context: Context,
        index: Int,
        segmentList: List<Segment>,
        profile: Profile,
        listener: SegmentSelectionListener
    ) : this() {
        this.context = context
        this.index = index
        this.segmentList = segmentList
        this.profile = profile
        this.listener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setIndex(index:Int){this.index = index}

    fun setItems(segmentList: List<Segment>, profile: Profile)
    {
        this.profile = profile
        this.segmentList = segmentList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_segment, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every segment needs at least two addresses: the label joins the first and the second as
        // its two parts.
        val item = segmentList[position]
        // Наименование адреса
        holder.itemView.findViewById<TextView>(R.id.tv_label)!!.text = context.getString(R.string.trip_address_selector_segmentable,
            BusinessUtils.parseAddress(context,item.addressList[0]),
            BusinessUtils.parseAddress(context,item.addressList[1]))

        // INVISIBLE keeps the mark's space, so rows line up whether selected or not; with index 2
        // only the third row shows it.
        holder.itemView.findViewById<ImageView>(R.id.iv_selected)!!.visibility = if(position==index)View.VISIBLE else View.INVISIBLE

        // Событие
        holder.itemView.setOnClickListener{
            listener?.onSegmentSelected(position)
        }
    }

    override fun getItemCount(): Int {
        return segmentList.count()
    }
}
