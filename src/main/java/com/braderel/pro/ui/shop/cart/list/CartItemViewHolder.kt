/*
 * Renders one cart entry as a row and sends row and button clicks back to a caller-supplied
 * OnCartItemClick. The price is the unit price plus the additive cost, multiplied by the quantity.
 * When a different discounted price exists, it goes on the first line and the original price
 * follows, smaller and struck through. Currency, additive costs, product details, variant names
 * and option names all come from the listener. bindClickListener must therefore run before bind,
 * or additive costs fall back to zero and the product section is skipped.
 */
package com.braderel.pro.ui.shop.cart.list

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.hide

class CartItemViewHolder(itemView: View) : BaseViewHolder<CartItem>(itemView) {
    /**
     * Pixel size for the second, original-price line of the cost text.
     */
    private val smallTextSize = itemView.context.resources.getDimensionPixelSize(
        R.dimen.font_size_small)

    private var listener: OnCartItemClick? = null

    override fun bind(data: IHasId) {
        val item = data as CartItem
        itemView.run {
            val currency = listener?.currency

            // The additive cost is added per unit, before multiplying by quantity, and only when
            // the section is initialized and a listener exists. tariffId must be non-null here.
            val additiveCosts = if (item.isSectionInitialized() && listener != null) {
                listener?.getAdditiveCost(item.productId, item.tariffId!!, item.sectionId)!!
            } else {
                0.0
            }

            // Example: discount 90, additive 10, quantity 2 gives roundPrice(200.0) followed by
            // the currency.
            val priceWithDiscount = item.priceWithDiscount?.let {
                "${RoundUtils.roundPrice((it.toDouble() + additiveCosts) * item.quantity)} $currency"
            }

            val price = "${RoundUtils.roundPrice((item.price.toDouble() + additiveCosts) * item.quantity)} $currency"
            // Two lines appear only when a discount exists and differs from the base price.
            val priceString = SpannableString(
                if (item.priceWithDiscount != null && item.priceWithDiscount != item.price) {
                    "$priceWithDiscount\n$price"
                } else {
                    price
                }
            )
            // The spans run from the end of the discounted text, including the newline, to the end
            // of the string. When the discount equals the price, both strings match, so the range
            // is empty and nothing is styled.
            priceWithDiscount?.let {
                priceString.setSpan(AbsoluteSizeSpan(smallTextSize),
                    it.length, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                priceString.setSpan(StrikethroughSpan(),
                    priceWithDiscount.length, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            findViewById<TextView>(R.id.tv_cost)!!.text = priceString
            findViewById<TextView>(R.id.tv_name)!!.text = item.productName
            findViewById<TextView>(R.id.tv_count)!!.text = item.quantity.toString()

            // This is the first pass at variant visibility; the section branch below overrides it
            // when the product is found.
            findViewById<TextView>(R.id.tv_variant)!!.isVisible = item.isSectionInitialized() && item.sectionId != "0"

            if (item.additiveIds.isEmpty()) {
                findViewById<TextView>(R.id.tv_option)!!.hide()
            }

            // Clearing the backgrounds and re-enabling the buttons on each bind resets any state
            // left by a previous item in a recycled row.
            findViewById<ImageButton>(R.id.btn_plus)!!.background = null
            findViewById<ImageButton>(R.id.btn_minus)!!.background = null

            findViewById<ImageButton>(R.id.btn_minus)!!.isEnabled = true
            // With no listener, plus stays enabled.
            findViewById<ImageButton>(R.id.btn_plus)!!.isEnabled = listener?.isAllowToAddQuantity(item) ?: true

            if (item.isSectionInitialized()) {
                listener?.let { listener ->
                    listener.getProduct(item.productId)?.let { product ->
                        val productTypeName = listener.getProductTypeName(product.productId, item.typeId)
                        findViewById<TextView>(R.id.tv_variant)!!.text = productTypeName
                        findViewById<TextView>(R.id.tv_variant)!!.isVisible = !productTypeName.isNullOrEmpty()

                        // The cart item's own first image takes priority over the product photo.
                        val url = if (item.images.isNotEmpty()) item.images.first() else product.photo

                        val requestOptions = RequestOptions().transform(
                            CenterCrop(),
                            GranularRoundedCorners(16f, 16f, 16f, 16f)
                        )

                        bindImage(findViewById<ImageView>(R.id.product_image)!!, url, requestOptions)

                        // Exceptions from the listener call or from tariffId!! are reported and
                        // printed, and the option text keeps whatever it had before.
                        try {
                            val checkedAdditionalNames = listener.getCheckedAdditiveNames(product.productId, item.tariffId!!, item.sectionId)
                            // A null result leaves tv_option untouched, while an empty string
                            // hides it.
                            if (checkedAdditionalNames != null) {
                                if (checkedAdditionalNames.isNotEmpty()) {
                                    findViewById<TextView>(R.id.tv_option)!!.text = checkedAdditionalNames
                                }
                                findViewById<TextView>(R.id.tv_option)!!.isVisible = checkedAdditionalNames.isNotEmpty()
                            }
                        } catch (e: Exception) {
                            ErrorUtils.reportException(e)
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                findViewById<TextView>(R.id.tv_variant)!!.hide()
                findViewById<TextView>(R.id.tv_option)!!.hide()
            }

            // Each button disables itself on press and stays disabled until the row is bound
            // again.
            findViewById<ImageButton>(R.id.btn_minus)!!.setOnClickListener {
                it.isEnabled = false
                listener?.onKeyPressed(item, AdapterKeyAction.KEY_MINUS)
            }

            findViewById<ImageButton>(R.id.btn_plus)!!.setOnClickListener {
                it.isEnabled = false
                listener?.onKeyPressed(item, AdapterKeyAction.KEY_PLUS)
            }
            // Row clicks closer together than 400 ms are dropped.
            setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onItemClick(item)
                }
            })
        }
    }

    /**
     * Anything other than an OnCartItemClick, including null, makes this cast throw.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as OnCartItemClick
    }

    /**
     * Callbacks the row uses to get prices, names and products and to report quantity key presses.
     */
    interface OnCartItemClick : OnItemClickListener {
        val currency: String
        fun isAllowToAddQuantity(cartItem: CartItem): Boolean
        fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): String?
        fun getProductTypeName(productId: String, typeIdArr: String): String?
        fun getProduct(productId: String): Product?
        fun getAdditiveCost(productId: String, tariffId: String, sectionId: String): Double
        fun onKeyPressed(cartItem: CartItem, action: AdapterKeyAction): Boolean
    }
}
