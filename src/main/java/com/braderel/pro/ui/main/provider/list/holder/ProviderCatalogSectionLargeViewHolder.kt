/*
 * Fills a large catalog card from a Section: the name, the logo with rounded top corners, and a
 * click that forwards the section to the listener. A fake section becomes a placeholder with empty
 * text, no click handling and a tinted image area. The click callback reads the listener property
 * when the click happens, so bindClickListener can run before or after bind.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.dp
import com.braderel.pro.util.ui.getColorFromAttr

class ProviderCatalogSectionLargeViewHolder(itemView: View) : BaseViewHolder<Section>(itemView) {
    /**
     * Rounds only the top-left and top-right corners by 11 dp and leaves the bottom square; it is
     * built once per holder and reused on every bind.
     */
    private var requestOptions: RequestOptions = RequestOptions().transforms(
        GranularRoundedCorners(11.dp.toFloat(), 11.dp.toFloat(), 0f, 0f)
    )

    override fun bind(data: IHasId) {
        data as Section
        if (!data.isFake) {
            itemView.findViewById<TextView>(R.id.tv_section_name)!!.text = data.name
            val imageView = itemView.findViewById<ImageView>(R.id.iv_photo)
            bindImage(imageView, data.logo, requestOptions)

            // A new listener object replaces the one from the previous bind, so a recycled row
            // forwards only the section it currently shows.
            itemView.setOnClickListener(object: DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(data)
                }

            })
        } else {
            // Placeholder item: clear the name and click handling, then tint the image area
            itemView.findViewById<TextView>(R.id.tv_section_name)!!.text = ""
            itemView.setOnClickListener(null)
            val imageView = itemView.findViewById<ImageView>(R.id.iv_photo)
            imageView.setBackgroundColor(itemView.context.getColorFromAttr(R.attr.content_stroke3))
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The cast is a safe cast, so a listener that does not implement
        // ProductCatalogSectionListener is stored as null and clicks on this card are dropped.
        this.listener = listener as? ProductCatalogSectionListener
    }


    var listener: ProductCatalogSectionListener? = null


    /**
     * This holder only calls onItemClick; getProfile and getProvider are not used here.
     */
    interface ProductCatalogSectionListener : OnItemClickListener {
        fun getProfile(): Profile?
        fun getProvider(): Provider?
    }
}
