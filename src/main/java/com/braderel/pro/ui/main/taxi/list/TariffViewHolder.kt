/*
 * Binds one tariff into a list row. Rows of the fake tariff type show a shimmering skeleton. Real
 * tariffs get their name, a formatted price and an icon loaded by Glide. The price text and click
 * handling rely on the TariffSelectionListener passed in through bindClickListener, which supplies
 * the currency and item count and receives the clicks. While no listener is set, the currency
 * falls back to "---" and the item count to 1. Prices are built as SpannableStrings, so a selected
 * discounted tariff can show its price next to a smaller, struck-through full price.
 */
package com.braderel.pro.ui.main.taxi.list

import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.facebook.shimmer.ShimmerFrameLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.show

class TariffViewHolder(itemView: View) : BaseViewHolder<Tariff>(itemView) {

    private var listener: TariffSelectionListener? = null

    companion object {
        /**
         * Marks a price as approximate. It is added unless the tariff is fixed and more than one
         * item is counted.
         */
        private const val prefixCost = "~"

        private val dontShowPredvPrice = arrayOf(
            Tariff.TARIFF_TYPE_SHOP,
            Tariff.TARIFF_TYPE_LINK,
            Tariff.TARIFF_TYPE_QUANTITATIVE,
            Tariff.TARIFF_TYPE_BOAT
        )
    }

    /**
     * Adds to the generic click listener the data that bind reads on every call.
     */
    interface TariffSelectionListener : OnItemClickListener {
        val currency: String?
        val itemCount: Int
        val profile: Profile?
        val selectedTariff: Tariff?
    }

    /**
     * One spinner per holder, used as the icon placeholder while Glide loads. It is styled once in
     * init.
     */
    private val circularProgressDrawable: CircularProgressDrawable = CircularProgressDrawable(itemView.context)
    /**
     * Read on every access, so the next bind picks up the listener's current currency.
     */
    private val currency: String get() = listener?.currency ?: "---"
    /**
     * Pixel sizes for AbsoluteSizeSpan: the small size is for the struck-out full price and the
     * normal size is for the main price.
     */
    private val textSizeSmall = itemView.resources.getDimensionPixelSize(R.dimen.font_size_small)
    private val textSizeNormal = itemView.resources.getDimensionPixelSize(R.dimen.font_size_medium)

    init {
        circularProgressDrawable.setColorSchemeColors(itemView.context.getColorFromAttr(R.attr.accent_bg))
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
    }

    override fun bind(data: IHasId) {
        itemView.apply {
            val tariff = data as Tariff
            // The skeleton and the real layout are switched as a pair, so a recycled row never
            // shows both.
            findViewById<View>(R.id.skeleton).isVisible = tariff.tariffType == Tariff.TARIFF_TYPE_FAKE
            findViewById<View>(R.id.layout).isVisible = tariff.tariffType != Tariff.TARIFF_TYPE_FAKE
            if (tariff.tariffType == Tariff.TARIFF_TYPE_FAKE) {
                findViewById<ShimmerFrameLayout>(R.id.skeleton).startShimmer()
            } else {
                // Without a listener the count is 1, which means the approximate prefix is always
                // added.
                val itemCount = listener?.itemCount ?: 1
                findViewById<TextView>(R.id.tv_name).text = tariff.tariffName
                val summaryCostStr: String = tariff.predvPrice ?: ""
                if (summaryCostStr.isNotEmpty()) {
                    // For example, isFix false gives "~"; isFix true with itemCount 1 gives "~";
                    // isFix true with itemCount 3 gives "".
                    val prefix = if (!tariff.isFix || itemCount <= 1) prefixCost else ""

                    // When the price equals the no-discount price there is no discount to show.
                    // With price "250", currency "$" and prefix "~", the whole text "~250 $" gets
                    // the normal size.
                    val spannable = if (summaryCostStr == tariff.summaryCostNoDiscount) {
                        SpannableString("$prefix$summaryCostStr $currency").also {
                            it.setSpan(AbsoluteSizeSpan(textSizeNormal), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
                    } else {
                        // Only the selected tariff shows both prices. Unselected discounted rows
                        // show just the price and currency, with no prefix.
                        if (tariff.isSelected) {
                            // Discounted price first, then the crossed-out full price in a smaller font
                            val daoCostStr = prefix + summaryCostStr + currency + " "
                            // With prefix "~", price "200", currency "$" and full price "250",
                            // daoCostStr is "~200$ " (6 chars) and the text is "~200$ 250$".
                            // Characters 6 to 10 get the small size and the strike.
                            SpannableString(daoCostStr + tariff.summaryCostNoDiscount + currency).also {
                                it.setSpan(AbsoluteSizeSpan(textSizeSmall), daoCostStr.length, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                                it.setSpan(StrikethroughSpan(), daoCostStr.length, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        } else {
                            SpannableString("$summaryCostStr $currency")
                        }.also {
                            it.setSpan(AbsoluteSizeSpan(textSizeNormal), 0, "$summaryCostStr $currency".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
                    }

                    findViewById<TextView>(R.id.tv_cost).text = spannable
                    findViewById<TextView>(R.id.tv_cost).show()
                } else {
                    findViewById<TextView>(R.id.tv_cost).text = ""
                }

                // Glide shows the spinner while loading and the fixed tariff placeholder drawable
                // if loading fails.
                GlideApp.with(context)
                    .load(Uri.parse(tariff.tariffIcon))
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.plholder_tariff)
                    .into(findViewById<ImageView>(R.id.iv_logo))

                // Set on every bind, so a click reports the tariff currently bound to this
                // recycled view.
                setOnClickListener { listener?.onItemClick(tariff) }
            }
        }
    }

    /**
     * The listener must be a non-null TariffSelectionListener, or this cast throws.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as TariffSelectionListener
    }
}
