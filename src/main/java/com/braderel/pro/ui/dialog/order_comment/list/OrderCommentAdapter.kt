/*
 * Lists the order's addresses, one layout_order_comment row each, in list order. Each row shows
 * the address label, and the list is fixed at construction.
 */
package com.braderel.pro.ui.dialog.order_comment.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address

/**
 * Order points, one comment row (layout_order_comment) each, headed by the address label.
 */
class OrderCommentAdapter(private val addressList: List<Address>) :
    RecyclerView.Adapter<OrderCommentAdapter.CommentViewHolder>() {

    /**
     * One row per address. An empty list shows nothing.
     */
    override fun getItemCount() = addressList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CommentViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_order_comment, parent, false)
    )

    /**
     * Binds only the label. The rest of the row keeps what its layout sets.
     */
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        holder.tvAddress.text = addressList[position].label
    }

    class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once when the holder is created. A layout without tv_address throws there.
         */
        val tvAddress: TextView = view.findViewById(R.id.tv_address)!!
    }
}
