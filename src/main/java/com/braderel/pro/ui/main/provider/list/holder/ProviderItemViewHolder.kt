/*
 * Fills a provider card with the name, the opening hours of the nearest address, the logo and the
 * total wait time, and forwards clicks. The nearest address comes from the listener, so
 * bindClickListener must run before bind. Without a listener, the hours line is hidden.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.dp
import com.braderel.pro.util.ui.getColorFromAttr

class ProviderItemViewHolder(itemView: View) : BaseViewHolder<Provider>(itemView) {
    private var context = itemView.context
    private val cornerRadii: Float = 10.dp.toFloat()
    private val circularProgressDrawable: CircularProgressDrawable = CircularProgressDrawable(context).apply {
        setColorSchemeColors(context.getColorFromAttr(R.attr.accent_bg))
        strokeWidth = 5f
        centerRadius = 30f
    }

    var listener: ProviderItemListener? = null

    override fun bind(data: IHasId) {
        data as Provider
        itemView.findViewById<TextView>(R.id.tv_provider_name)!!.text = data.name
        // Returns null when no listener is set, which hides the hours line below.
        val nearestAddress = listener?.getNearestAddress(data)
        val period = nearestAddress?.period
        // Period is "start-end": show the closing time while open, otherwise the opening time
        val compilableSpaceName = if (nearestAddress != null && !period.isNullOrEmpty()) {

            // For example, with "09:00-21:00" an open address shows the R.string.to text plus
            // "21:00".
            if (nearestAddress.isWorkingNow) {
                // If there is no dash, indexOf returns -1, the start index becomes 0, and the
                // whole period is shown.
                itemView.context.getString(R.string.to) + " " + period.substring(
                    period.indexOf("-") + 1
                )
            } else {
                // A closed address with "09:00-21:00" shows the R.string.from_time text plus
                // "09:00". With no dash, the whole period is used.
                itemView.context.getString(R.string.from_time) + " " + period.substring(
                    0,
                    period.indexOf("-").takeIf { it >= 0 } ?: period.length
                )
            }
        } else {
            ""
        }
        itemView.findViewById<TextView>(R.id.tv_hours)!!.text = compilableSpaceName
        // The line is visible only when there is a nearest address and the text is not blank.
        // Otherwise it is GONE, so it takes no space.
        itemView.findViewById<TextView>(R.id.tv_hours)!!.visibility =
            if (nearestAddress != null && compilableSpaceName.trim().isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }

        circularProgressDrawable.start()
        // Built on every bind: the image is center-cropped, then its top corners are rounded by 10
        // dp.
        val requestOptions: RequestOptions = RequestOptions().transform(
            CenterCrop(), GranularRoundedCorners(cornerRadii, cornerRadii, 0f, 0f)
        )
        val productImage = itemView.findViewById<AspectRatioImageView>(R.id.iv_photo)
        bindImage(productImage, data.logo, requestOptions)

        // Empty or non-numeric times count as 0. For example, "15" and "30" give "45" followed by
        // the minute unit string.
        val averageCooking = data.averageCookingTime.toIntOrNull() ?: 0
        val averageDelivery = data.averageDeliveryTime.toIntOrNull() ?: 0
        val totalMinutes = averageCooking + averageDelivery
        itemView.findViewById<TextView>(R.id.tv_average_ordering)!!.text =
            totalMinutes.toString() + " " + itemView.context.getString(R.string.unit_minute)

        itemView.setOnClickListener(object: DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(data)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // This is a plain nullable cast: null is stored as is, but a listener of another type
        // throws ClassCastException.
        this.listener = listener as ProviderItemListener?
    }


    /**
     * getCurrency is not called by this holder.
     */
    interface ProviderItemListener : OnItemClickListener {
        fun getCurrency(): String
        fun getNearestAddress(provider: Provider): ProviderAddress?
    }
}
