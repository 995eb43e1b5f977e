/*
 * Renders one catalog product as a card with a price label, a quantity stepper or add button, a
 * photo, a badge and a measure description. bindClickListener must run before bind, because it
 * fills the lateinit provider and currency fields that bind reads. The listener decides stock and
 * whether more can be added, and it receives every tap. Taps either open the product or send a key
 * action, depending on the product's shouldOpenProductInCatalog flag. Views are looked up again on
 * each bind rather than cached.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat

class ProviderCatalogProductViewHolder(itemView: View) : BaseViewHolder<Product>(itemView) {

    private val context: Context = itemView.context
    /**
     * Radius in pixels for the photo's top-left and top-right corners only; both bottom radii are
     * passed as 0f to GranularRoundedCorners.
     */
    private val cornerRadii = getDp(10).toFloat()
    /**
     * One spinner per holder, reused on every bind as Glide's placeholder while the photo loads.
     */
    private val circularProgressDrawable =
        CircularProgressDrawable(context).apply {
            setColorSchemeColors(itemView.context.getColorFromAttr(R.attr.accent_bg))
            strokeWidth = 5f
            centerRadius = 30f
        }
    private lateinit var provider: Provider
    private var listener: ProductCatalogListener? = null
    /**
     * Colour for the struck-out regular price when a discount is shown.
     */
    private var secondaryColor: Int = itemView.context.getColorFromAttr(R.attr.content_stroke)
    /**
     * Pixel size applied through AbsoluteSizeSpan to the "absent" text and to the struck-out
     * regular price.
     */
    private var textSizeDefault = context.resources.getDimensionPixelSize(R.dimen.font_size_medium)
    private lateinit var currency: String

    /**
     * The listener must implement ProductCatalogListener. The currency symbol comes from the
     * profile's balanceCurrency and is resolved once here, not on each bind.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as ProductCatalogListener

        provider = listener.getProvider()
        currency = BusinessUtils.getCurrencySymbol(context, listener.getProfile().balanceCurrency)
    }

    override fun bind(data: IHasId) {
        data as Product
        // With no listener attached, both adding and stock default to true, so the card acts as
        // available.
        val isAllowToAddQuantity: Boolean = listener?.isAllowToAddQuantity(data) ?: true
        // A null or non-numeric typeCost becomes 0.0 before rounding, so the label shows a zero
        // price rather than failing.
        val costInt: Double? = data.typeCost?.toDoubleOrNull()
        val costString: String = RoundUtils.roundPrice(costInt ?: 0.0)
        val isStockEnough: Boolean = listener?.isProductInStock(data) ?: true
        var priceStringBuilder: SpannableString
        // When out of stock, the price text is replaced by the "absent" string at the default
        // size, and no price is shown.
        if (!isStockEnough) {
            priceStringBuilder = SpannableString(context.getString(R.string.absent))
            priceStringBuilder.setSpan(
                AbsoluteSizeSpan(textSizeDefault), 0,
                priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // With a discount, the text reads "discount currency regular currency". For example,
            // with "90", "$" and "100" the text is "90 $ 100 $" (length 10). All three spans start
            // at index 5, so size, colour and strike cover only "100 $". A non-numeric discount
            // rounds from 0.0.
            if (data.typeCostDiscount != null) {
                val inputCostString: String? = data.typeCostDiscount
                val costDiscountDouble: Double = inputCostString?.toDoubleOrNull() ?: 0.0
                val costDiscountString: String = RoundUtils.roundPrice(costDiscountDouble)
                // Discounted price followed by the struck-out regular price
                priceStringBuilder =
                    SpannableString("$costDiscountString $currency $costString $currency")
                priceStringBuilder.setSpan(
                    AbsoluteSizeSpan(textSizeDefault),
                    "$costDiscountString $currency".length + 1,
                    priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                priceStringBuilder.setSpan(
                    ForegroundColorSpan(secondaryColor),
                    "$costDiscountString $currency ".length,
                    priceStringBuilder.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                priceStringBuilder.setSpan(
                    StrikethroughSpan(), "$costDiscountString $currency "
                        .length, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                // No discount means plain text with no spans.
                priceStringBuilder = SpannableString("$costString $currency")
            }
        }

        // A count above zero shows the stepper, and a count of zero shows the price button
        // instead.
        itemView.findViewById<LinearLayout>(R.id.layout_count)!!.visibility =
            if (data.count > 0)
                View.VISIBLE
            else
                View.GONE

        itemView.findViewById<Button>(R.id.layout_button)!!.visibility =
            if (data.count == 0)
                View.VISIBLE
            else
                View.GONE

        // The same spanned text is also set on tv_cat_product_price further down.
        itemView.findViewById<Button>(R.id.layout_button)!!.text = priceStringBuilder
        itemView.findViewById<TextView>(R.id.tv_count)!!.text = data.count.toString()
        // Uses the value captured at bind time. The plus click below disables the button, and only
        // the next bind restores it.
        itemView.findViewById<ImageButton>(R.id.btn_plus)!!.isEnabled = isAllowToAddQuantity

        // For products that open in the catalog, minus opens the product, and only when it is in
        // stock. Otherwise it sends KEY_MINUS.
        itemView.findViewById<ImageButton>(R.id.btn_minus)!!.setOnClickListener {
            if (data.shouldOpenProductInCatalog) {
                if (isStockEnough) {
                    listener?.onClickProduct(
                        data,
                        bindingAdapterPosition
                    )
                }
            } else {
                listener?.onKeyPressed(data, AdapterKeyAction.KEY_MINUS)
            }
        }
        itemView.findViewById<ImageButton>(R.id.btn_plus)!!.setOnClickListener {
            // Disabled at once, so further taps do nothing until a rebind sets isEnabled again
            // from isAllowToAddQuantity.
            itemView.findViewById<ImageButton>(R.id.btn_plus)!!.isEnabled = false

            if (data.shouldOpenProductInCatalog) {
                if (isStockEnough) {
                    listener?.onClickProduct(
                        data,
                        bindingAdapterPosition
                    )
                }
            } else {
                // Checked again here because the rule is fixed at bind time. A disallowed product
                // sends nothing.
                if (isAllowToAddQuantity) {
                    listener?.onKeyPressed(data, AdapterKeyAction.KEY_PLUS)
                }
            }
        }
        // Visible only when the count is zero, so its KEY_ADD is the first addition. Taps within
        // 400 ms are debounced.
        itemView.findViewById<Button>(R.id.layout_button)!!
            .setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    if (data.shouldOpenProductInCatalog) {
                        if (isStockEnough) {
                            listener?.onClickProduct(
                                data,
                                bindingAdapterPosition
                            )
                        }
                    } else {
                        listener?.onKeyPressed(data, AdapterKeyAction.KEY_ADD)
                    }
                }
            })

        // The spinner must be running to animate while shown as the placeholder.
        circularProgressDrawable.start()
        // The source is the photo if it is non-empty, else the first entry of images, else the
        // mipmap resource id. The value is a Uri or an Int, hence Any. A failed load shows
        // R.drawable.placeholder.
        val image: Any = data.photo.takeIf { !it.isNullOrEmpty() }?.let { Uri.parse(it) }
            ?: data.images.takeIf { !it.isNullOrEmpty() }?.get(0)?.let { Uri.parse(it) }
            ?: R.mipmap.ic_product_placeholder
        GlideApp.with(itemView.context)
            .load(image)
            .placeholder(circularProgressDrawable)
            .error(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .apply(
                RequestOptions().transform(
                    CenterCrop(), GranularRoundedCorners(
                        cornerRadii, cornerRadii,
                        0f, 0f
                    )
                )
            )
            .into(itemView.findViewById<ImageView>(R.id.iv_photo))

        // Photo height depends on the provider: "square" gives 170 dp, and any other value gives
        // 90 dp.
        val imageFormat = if (provider.imageFormat == "square") 170 else 90
        itemView.findViewById<ImageView>(R.id.iv_photo)!!.apply {
            this.layoutParams =
                (layoutParams as ConstraintLayout.LayoutParams)
                    .apply {
                        height = getDp(imageFormat)
                    }
        }
        // Only "badge" and "sale_items" view types get a fixed card width of 160 dp.
        if (data.productViewType == "badge" || data.productViewType == "sale_items") {
            val layoutParams: RecyclerView.LayoutParams =
                itemView.layoutParams as RecyclerView.LayoutParams
            layoutParams.width = getDp(160)
            itemView.layoutParams = layoutParams
        }
        // A null badge name is tested as "" against the default set.
        val isDefaultBadge: Boolean =
            BusinessConstants.BADGE_DEFAULT_ARRAY.contains(data.badgeInfo?.badgeName ?: "")
        // When a badge exists, exactly one of these two views is visible. Default names use the
        // icon, and other names use the text pill. With no badge, both are hidden.
        itemView.findViewById<ImageView>(R.id.iv_badge)!!.visibility =
            if (data.badgeInfo == null || !isDefaultBadge)
                View.GONE
            else
                View.VISIBLE
        itemView.findViewById<TextView>(R.id.tv_badge_name)!!.visibility =
            if (data.badgeInfo == null || isDefaultBadge)
                View.GONE
            else
                View.VISIBLE
        data.badgeInfo?.let { badge ->
            if (isDefaultBadge) {
                val drawable = itemView.context.getDrawableCompat(
                    BusinessUtils.getProductBadgeDrawable(
                        badge.badgeName ?: ""
                    )
                )
                itemView.findViewById<ImageView>(R.id.iv_badge)!!.setImageDrawable(drawable)
            } else {
                itemView.findViewById<TextView>(R.id.tv_badge_name)!!.text =
                    BusinessUtils.getProductBadgeDescription(itemView.context, data)
                // The bg_badge shape is wrapped and tinted with the badge's own colour, then set
                // as the pill background.
                AppCompatResources.getDrawable(itemView.context, R.drawable.bg_badge)?.let {
                    DrawableCompat.wrap(it).apply {
                        // A null or malformed color falls back to black. Color.parseColor throws
                        // IllegalArgumentException on a malformed string.
                        DrawableCompat.setTint(this, runCatching { Color.parseColor(badge.color ?: "#000000") }.getOrDefault(Color.BLACK))
                        itemView.findViewById<TextView>(R.id.tv_badge_name)!!.background = this
                    }
                }

            }
        }

        // Shown whenever typeDiscountShowValue is non-null, even when it is empty.
        itemView.findViewById<TextView>(R.id.tv_badge_discount)!!.visibility =
            if (data.typeDiscountShowValue == null)
                View.GONE
            else
                View.VISIBLE
        data.typeDiscountShowValue?.let { itemView.findViewById<TextView>(R.id.tv_badge_discount)!!.text = it }
        itemView.findViewById<TextView>(R.id.tv_cat_product_name)!!.text = data.name

        itemView.findViewById<TextView>(R.id.tv_cat_product_price)!!.text = priceStringBuilder


        // INVISIBLE keeps the layout space. With a count of zero, the price already appears on
        // layout_button.
        itemView.findViewById<TextView>(R.id.tv_cat_product_price)!!.visibility =
            if (data.count == 0) View.INVISIBLE else View.VISIBLE

        // An empty description hides the line but keeps its space. The text is still set below,
        // with the measure suffix appended.
        itemView.findViewById<TextView>(R.id.tv_cat_product_price_def_type)!!.visibility =
            if (data.typeDescription.isNullOrEmpty())
                View.INVISIBLE
            else {
                View.VISIBLE
            }
        val typeDescription: String =
            itemView.context
                .getString(
                    BusinessUtils.getProductDescriptionMeasureTextRes(
                        data.typeDescriptionMeasure
                    )
                )
        itemView.findViewById<TextView>(R.id.tv_cat_product_price_def_type)!!.text =
            data.typeDescription + typeDescription
        // Out-of-stock cards are disabled. A disabled view does not deliver the click registered
        // below.
        itemView.isEnabled = isStockEnough
        itemView.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onClickProduct(data, bindingAdapterPosition)
            }
        })
    }

    /**
     * Callbacks the host supplies. It provides the provider, profile, stock rule and add rule, and
     * it receives product taps with the adapter position and the stepper or add key actions.
     */
    interface ProductCatalogListener : OnItemClickListener {
        fun onClickProduct(product: Product, index: Int)
        fun onKeyPressed(product: Product, action: AdapterKeyAction)
        fun getProvider(): Provider
        fun getCurrency(): String
        fun getProfile(): Profile
        fun isProductInStock(product: Product): Boolean
        fun isAllowToAddQuantity(product: Product): Boolean
    }
}
