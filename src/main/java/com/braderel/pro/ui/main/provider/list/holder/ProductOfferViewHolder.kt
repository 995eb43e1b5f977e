/*
 * Binds a Product to a catalogue row with a name, an optional variant line, an image and an
 * add-to-cart button. The button's label is either the price or an "already added" state.
 * bindClickListener must run before bind. It stores the listener, which answers the stock,
 * quantity and profile questions. It also resolves the currency symbol, which bind writes into
 * every price string. When no listener is set, bind falls back to allowing adds and not marking
 * the product absent.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat

@Suppress("DEPRECATION")
class ProductOfferViewHolder(
    itemView: View
) : BaseViewHolder<Product>(itemView) {

    /**
     * Callbacks the holder uses while binding; a listener that does not implement this is
     * discarded in bindClickListener.
     */
    interface ProductCatalogListener : OnItemClickListener {
        fun isAllowToAddQuantity(product: Product): Boolean
        fun isProductInStock(product: Product): Boolean
        fun getProvider(): Provider?
        fun getProfile(): Profile?
        fun getCurrency(): String?
    }

    private val context: Context = itemView.context

    /**
     * Set only in bindClickListener; bind interpolates it as-is into price text.
     */
    private var currency: String? = null

    private var listener: ProductCatalogListener? = null

    private val circularProgressDrawable = CircularProgressDrawable(context)

    /**
     * Colour and sizes are resolved once per holder and reused for the spans on every bind.
     */
    private val secondaryColor = context.getColorFromAttr(R.attr.content_stroke)
    private val textSizeSmall = context.resources.getDimensionPixelSize(R.dimen.font_size_small)
    private val textSizeDefault = context.resources.getDimensionPixelSize(R.dimen.font_size_medium)

    init {
        circularProgressDrawable.setColorSchemeColors(context.getColorFromAttr(R.attr.accent_bg))
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
    }

    override fun bind(data: IHasId) {
        data as Product

        val itemView = itemView

        itemView.findViewById<TextView>(R.id.tv_name)!!.text = data.name
        itemView.findViewById<TextView>(R.id.tv_variant)!!.apply {
            text = data.typeDescription
            visibility = if (data.typeDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // Without a listener, adding is allowed, so the button shows the price.
        val isAllowToAdd = listener?.isAllowToAddQuantity(data) ?: true

        // A missing or unparsable cost becomes 0.0 before rounding.
        val productUnitCost = RoundUtils.roundPrice(data.typeCost?.toDoubleOrNull() ?: 0.0)
        // True only when a listener reports the product out of stock; without one the price is
        // shown normally.
        val costStrikethrough = listener?.let {
            !it.isProductInStock(data)
        } ?: false

        // The first matching case wins: the absent label, then discount plus crossed-out old
        // price, then the plain price.
        val costText = if (costStrikethrough) {
            SpannableString(itemView.context.getString(R.string.absent))
                .apply {
                    setSpan(AbsoluteSizeSpan(textSizeDefault), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        } else if (data.typeCostDiscount != null) {
            // A present but unparsable discount still takes this branch and shows 0.0 rounded.
            val discount = RoundUtils.roundPrice(data.typeCostDiscount?.toDoubleOrNull() ?: 0.0)
            val discountText = "$discount $currency"
            val oldPriceText = "$productUnitCost $currency"

            val text = "$discountText $oldPriceText"

            SpannableString(text)
                .apply {
                    // Skips the discount text and its separating space. For example, a
                    // discountText of length 4 gives start 5, so the spans cover only the old
                    // price.
                    val start = discountText.length + 1
                    val endIndex = text.length

                    setSpan(
                        AbsoluteSizeSpan(textSizeDefault),
                        start,
                        text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    setSpan(
                        ForegroundColorSpan(secondaryColor),
                        start,
                        endIndex,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    setSpan(StrikethroughSpan(), start, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

        } else {
            SpannableString("$productUnitCost $currency")
        }

        circularProgressDrawable.start()

        val requestOptions = RequestOptions()
            .transform(CenterCrop(), RoundedCorners(10))

        val productImageView = itemView.findViewById<ImageView>(R.id.product_image)

        bindImage(productImageView, data.photo, requestOptions)

        // Restyles both states on every bind, because a recycled view may still carry the other
        // state's gravity, icon and background.
        itemView.findViewById<Button>(R.id.button_add_to_cart)!!.apply {
            isAllCaps = isAllowToAdd
            if (isAllowToAdd) {
                gravity = Gravity.CENTER
                setCompoundDrawablesRelative(null, null, null, null)
                background = getDrawableCompat(context, R.drawable.bg_gray_button)
                text = costText
            } else {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    getDrawableCompat(context, R.drawable.select_stroked),
                    null,
                    null,
                    null
                )
                background = null
                text = context.getString(R.string.already_added)
            }
        }

        itemView.findViewById<Button>(R.id.button_add_to_cart)!!.setOnClickListener {
            listener?.onItemClick(data)
        }
    }

    /**
     * A safe cast: any other listener type leaves this null, which disables clicks and the
     * listener-based checks in bind.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as? ProductCatalogListener

        // The profile's balance currency is used, or "RUB" when there is no listener or profile.
        currency = BusinessUtils.getCurrencySymbol(
            context,
            this.listener?.getProfile()?.balanceCurrency ?: "RUB"
        )
    }
}
