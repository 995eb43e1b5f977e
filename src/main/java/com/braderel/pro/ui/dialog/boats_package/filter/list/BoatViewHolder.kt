/*
 * Draws a Boat into its row and reports taps to the listener set through bindClickListener. The
 * listener is read at tap time, so bind and bindClickListener can come in any order.
 */
package com.braderel.pro.ui.dialog.boats_package.filter.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

/**
 * A boat of the filter list: first photo, name, capacity and cost.
 */
class BoatViewHolder(itemView: View) : BaseViewHolder<Boat>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        // Any IHasId that is not a Boat fails this cast with ClassCastException.
        data as Boat
        // No photos, or a null cost, give an empty string instead of failing.
        bindImage(itemView.findViewById<ImageView>(R.id.iv_photo)!!, data.photo.firstOrNull().orEmpty())
        itemView.findViewById<TextView>(R.id.tv_name)!!.text = data.name
        itemView.findViewById<TextView>(R.id.tv_seats)!!.text = data.capacity.toString()
        itemView.findViewById<TextView>(R.id.tv_cost)!!.text = data.cost.orEmpty()
        itemView.setOnClickListener { listener?.onItemClick(data) }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
