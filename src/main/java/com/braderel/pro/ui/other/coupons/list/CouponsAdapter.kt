/*
 * Shows a list of coupons in a RecyclerView, each with a name, a promo line, an expiry line and an
 * image. The list adapter hands each coupon to a view holder, which fills the inflated item views.
 * When a new list is submitted, the diff callback decides which rows are the same item and which
 * need a redraw.
 */
package com.braderel.pro.ui.other.coupons.list

import android.annotation.SuppressLint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.Coupon
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.ui.getDp

import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat")
class CouponsAdapter() : ListAdapter<Coupon, CouponsAdapter.CouponsViewHolder>(CouponsDiffUtilCallback()) {

    /**
     * Built on the first bind that needs an end date, then shared by every holder through the
     * inner class. Uses the default locale.
     */
    private val dateFormat by lazy {
        SimpleDateFormat("dd MMMM yyyy HH:mm:ss")
    }

    override fun onBindViewHolder(holder: CouponsViewHolder, position: Int) {
        // `currentList` is the list last submitted to the ListAdapter, so `position` indexes that
        // list.
        holder.bind(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponsViewHolder {
        return CouponsViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.item_promo_code, parent, false)
        )
    }

    /**
     * Inner, so `bind` can reach the adapter's `dateFormat`.
     */
    inner class CouponsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(coupon: Coupon): Any {
            return with(itemView) {
                findViewById<TextView>(R.id.tv_provider_name)!!.text = coupon.name
                // Any promo type other than the two named ones falls to the product-discount text.
                // A coupon with an empty product list gets an empty product name.
                findViewById<TextView>(R.id.tv_coupon_name)!!.text = when(coupon.promoType) {
                    "BONUS_TO_ACCOUNT" -> context.getString(R.string.coupon_bonuses_to_account, coupon.value)
                    "ORDER_DISCOUNT" -> context.getString(R.string.coupon_discount_on_first_order, coupon.value)
                    else -> context.getString(R.string.coupon_product_discount, coupon.value, coupon.productList.getOrNull(0)?.name ?: "")
                }
                // A `periodEnd` of 0 selects the generic period text. Any other value is formatted
                // as epoch milliseconds, since DateFormat treats a Number as a millisecond time.
                findViewById<TextView>(R.id.tv_expiration_date)!!.text = if (coupon.periodEnd == 0L) context.getString(
                    R.string.coupon_period
                ) else "${context.getString(R.string.to)} ${dateFormat.format(coupon.periodEnd)}"
                // True for an empty product list, a null image or an empty image string.
                if (coupon.productList.getOrNull(0)?.image.isNullOrEmpty()) {
                    // No product image: show a placeholder icon matching the promo type
                    val dp = 20.getDp()
                    findViewById<ImageView>(R.id.product_image)!!.setPadding(dp, dp, dp, dp)
                    findViewById<CardView>(R.id.cv_image)!!.setBackgroundResource(R.drawable.coupon_border)
                    findViewById<ImageView>(R.id.product_image)!!.setImageResource(
                        if (coupon.promoType == "ORDER_DISCOUNT") R.drawable.other_discount else R.drawable.percentage_discount
                    )
                } else {
                    // Loads the first product's image URI with a center crop. The placeholder
                    // shows until loading ends.
                    GlideApp.with(this)
                        .load(Uri.parse(coupon.productList[0].image))
                        .placeholder(R.drawable.plholder_tariff)
                        .apply(RequestOptions().transform(CenterCrop()))
                        .into(findViewById(R.id.product_image))
                }
            }
        }
    }

    class CouponsDiffUtilCallback : DiffUtil.ItemCallback<Coupon>() {
        override fun areItemsTheSame(oldItem: Coupon, newItem: Coupon): Boolean {
            // Coupons with equal names count as the same row, so duplicate names are matched as
            // one item.
            return oldItem.name == newItem.name
        }

        override fun areContentsTheSame(oldItem: Coupon, newItem: Coupon): Boolean {
            // Relies on Coupon's `equals` to decide whether a matched row is redrawn.
            return oldItem == newItem
        }
    }
}
