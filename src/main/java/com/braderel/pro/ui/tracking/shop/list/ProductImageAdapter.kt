/*
 * Shows a list of product pictures with names in a RecyclerView, fed with pairs of name and image
 * URI string, either at construction or later through setItems. Binding replaces the name
 * "cutlery" with a localized label and loads the image with Glide, falling back to a placeholder
 * when the URI string is empty.
 */
package com.braderel.pro.ui.tracking.shop.list

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.util.GlideApp

class ProductImageAdapter : RecyclerView.Adapter<ProductImageAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until items are supplied.
     */
    private var productList: List<Pair<String, String>> = listOf()

    constructor() : super()


    constructor(productList: List<Pair<String, String>>) {
        this.productList = productList
    }

    fun setItems(productList: List<Pair<String, String>>) {
        this.productList = productList
        // The whole list is replaced, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_tracking_product_photo, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = productList[position]
        val str = holder.itemView.context.getString(R.string.cutlery)
        var name = item.first
        // Only an exact, case-sensitive match is replaced; any other name is shown as given.
        if (name == "cutlery")
            name = str

        val item_name = holder.itemView.findViewById<TextView>(R.id.tv_name)!!
        item_name!!.text = name
        // A non-empty URI that fails to load shows the tariff placeholder through error(), while
        // an empty string shows a different placeholder drawable.
        if (item.second.isNotEmpty()) {
            GlideApp.with(holder.itemView.context)
                .load(Uri.parse(item.second))
                .placeholder(R.drawable.plholder_tariff)
                .error(R.drawable.plholder_tariff)
                .apply(RequestOptions().transform(CenterCrop()))
                .into(holder.itemView.findViewById<ImageView>(R.id.product_image))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.product_image)!!.setImageResource(R.drawable.placeholder)
        }


    }

    override fun getItemCount(): Int {
        return productList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
