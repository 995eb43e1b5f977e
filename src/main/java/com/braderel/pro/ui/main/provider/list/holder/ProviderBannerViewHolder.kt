/*
 * Binds a News item as a banner image with all four corners rounded to the same radius. Real items
 * load their logo and forward debounced taps to the listener. Items flagged isFake get an empty
 * image and no click handler. The listener is read when the tap happens, so bindClickListener may
 * run before or after bind.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getDp

class ProviderBannerViewHolder(
    itemView: View
) : BaseViewHolder<News>(itemView) {

    /**
     * Eight dp converted to pixels once and applied to every corner.
     */
    private val cornerRadii = getDp(8).toFloat()

    internal var listener: OnItemClickListener? = null

    private val requestOptions = RequestOptions()
        .transform(
            GranularRoundedCorners(
                cornerRadii,
                cornerRadii,
                cornerRadii,
                cornerRadii
            )
        )

    override fun bind(data: IHasId) {
        val itemView = itemView
        data as News

        if (!data.isFake) {
            bindImage(
                itemView.findViewById<AspectRatioImageView>(R.id.iv_banner),
                data.logo,
                requestOptions
            )

            // Taps within 400 ms of each other are debounced into one callback.
            itemView.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(data)
                }
            })
        } else {
            // Clears any image and handler left from the view's previous binding, so a recycled
            // row shows nothing and ignores taps.
            val imageView = itemView.findViewById<AspectRatioImageView>(R.id.iv_banner)
            Glide.with(imageView).clear(imageView)
            itemView.setOnClickListener(null)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
