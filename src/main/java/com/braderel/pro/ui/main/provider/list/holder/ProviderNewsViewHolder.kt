/*
 * Fills a news card with the title, the formatted date and the logo, and forwards clicks to the
 * listener. A fake item clears the title, date and image and removes click handling, so a recycled
 * row shows nothing stale.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener
import java.text.SimpleDateFormat
import java.util.Locale

class ProviderNewsViewHolder(itemView: View) : BaseViewHolder<News>(itemView) {
    /**
     * Formats the day plus the full month name in the device locale. The year is not shown.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())
    /**
     * Rounds all four corners by 16 pixels after center-cropping; the value is not converted from
     * dp.
     */
    private val requestOptions: RequestOptions = RequestOptions().transform(
        CenterCrop(), GranularRoundedCorners(16f, 16f, 16f, 16f)
    )

    override fun bind(data: IHasId) {
        data as News
        // Fake items show no text, image or click listener.
        if (!data.isFake) {
            itemView.findViewById<TextView>(R.id.tv_title)!!.text = data.title
            // Timestamp is in seconds
            itemView.findViewById<TextView>(R.id.tv_date)!!.text =
                dateFormat.format(data.timestamp.toLong() * 1000)

            val imageView = itemView.findViewById<ImageView>(R.id.iv_photo)
            bindImage(imageView, data.logo, requestOptions)

            itemView.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(data)
                }

            })
        } else {
            itemView.findViewById<TextView>(R.id.tv_title)!!.text = null
            itemView.findViewById<TextView>(R.id.tv_date)!!.text = null
            val imageView = itemView.findViewById<ImageView>(R.id.iv_photo)
            // Clearing the Glide request stops an image that was still loading for a previous item
            // from appearing on this placeholder row.
            Glide.with(imageView).clear(imageView)
            imageView.setImageDrawable(null)
            itemView.setOnClickListener(null)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    var listener: OnItemClickListener? = null
}
