/*
 * Fills a promo card from a Section with the name and the logo, center-cropped with all corners
 * rounded by 8 dp, and forwards clicks to the listener. Unlike the catalog card, it has no
 * separate handling for fake sections.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.dp

class ProviderPromoSectionLargeViewHolder(itemView: View) : BaseViewHolder<Section>(itemView) {
    override fun bind(data: IHasId) {
        data as Section
        itemView.findViewById<TextView>(R.id.tv_section_name)!!.text = data.name
        val imageView = itemView.findViewById<ImageView>(R.id.iv_photo)
        // The RequestOptions are built on every bind and are not cached in a field.
        bindImage(imageView, data.logo, RequestOptions().transform(
            CenterCrop(), RoundedCorners(8.dp)
        ))

        itemView.setOnClickListener(object: DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(data)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // Any OnItemClickListener is stored without a cast. The click callback reads it when the
        // click happens.
        this.listener = listener
    }

    var listener: OnItemClickListener? = null
}
