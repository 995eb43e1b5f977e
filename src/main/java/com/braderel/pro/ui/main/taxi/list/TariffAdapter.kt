/*
 * Fills a RecyclerView of tariff cards from a list of Tariff objects and reports taps to a
 * TariffSelectedListener. setItem diffs the new list against the one it holds. Each bind runs
 * TariffViewHolder.bind, which styles the card as selected, unselected or a fake shimmer
 * placeholder. It then calls showDiscountValue for the price text, showTariff for the name and
 * icon, and setupBackgroundShimmer to clear the placeholder look. Colors, text sizes and the
 * "from" label are read once in the three-argument constructor, and currency is set from outside.
 * The listener also supplies the address list that decides the price prefix.
 */
package com.braderel.pro.ui.main.taxi.list

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.target.ViewTarget
import com.facebook.shimmer.ShimmerFrameLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.ui.main.taxi.list.diff.TariffDiffCallback
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat

class TariffAdapter : RecyclerView.Adapter<TariffAdapter.TariffViewHolder> {
    /**
     * The constructor and setItem each replace this with a new mutable copy, so later changes to
     * the caller's list do not reach the adapter.
     */
    private var tariffList = mutableListOf<Tariff>()
    /**
     * Null with the no-argument constructor; then taps do nothing and the price prefix falls back
     * to "~" or to none.
     */
    private var listener: TariffSelectedListener? = null
    /**
     * Put before the price only when exactly one address is known; it stays blank with the
     * no-argument constructor.
     */
    private var fromPrice = ""

    // Tariff types for which no estimated price is shown
    private val dontShowPredvPrice = arrayOf(
        Tariff.TARIFF_TYPE_SHOP,
        Tariff.TARIFF_TYPE_LINK,
        Tariff.TARIFF_TYPE_QUANTITATIVE,
        Tariff.TARIFF_TYPE_BOAT
    )
    /**
     * These theme colors and the pixel text sizes below stay 0 unless the three-argument
     * constructor ran.
     */
    private var primaryColor = 0
    private var secondaryColor = 0
    private var strokeSecondaryColor = 0
    /**
     * Appended after every shown price; it stays empty until set from outside.
     */
    var currency = ""

    private var textSizeSmall = 0
    private var textSizeDefault = 0

    constructor()

    constructor(
        context: Context,
        tariffList: List<Tariff>,
        listener: TariffSelectedListener
    ) {
        this.listener = listener
        this.tariffList = tariffList.toMutableList()
        primaryColor = getColorFromAttr(context, R.attr.content_text)
        secondaryColor = getColorFromAttr(context, R.attr.content_stroke)
        strokeSecondaryColor = getColorFromAttr(context, R.attr.content_stroke2)

        fromPrice = context.getString(R.string.from_sum)
        textSizeSmall = context.resources.getDimensionPixelSize(R.dimen.font_size_small)
        textSizeDefault = context.resources.getDimensionPixelSize(R.dimen.font_size_medium)
    }

    /**
     * Diffs the held list against the new one without move detection (false) and sends the
     * resulting insert, remove and change events. It then keeps a copy of the new list, which
     * later binds read.
     */
    fun setItem(tariffList: List<Tariff>) {
        val result = DiffUtil.calculateDiff(TariffDiffCallback(this.tariffList, tariffList), false)
        result.dispatchUpdatesTo(this)
        this.tariffList = tariffList.toMutableList()
    }

    override fun getItemCount(): Int {
        return tariffList.size
    }

    override fun onBindViewHolder(holder: TariffViewHolder, position: Int) {
        holder.bind(tariffList[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TariffViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tariff_small, parent, false)
        return TariffViewHolder(itemView)
    }

    /**
     * onTariffSelected receives the tapped tariff and its adapter position at the moment of the
     * tap. addressList is read on each price bind to choose the prefix.
     */
    interface TariffSelectedListener {
        fun onTariffSelected(selectedTariff: Tariff, position: Int)
        fun addressList(): List<Address>
    }

    /**
     * Removes the shimmer placeholder backgrounds and hides the card's and the cost's shimmer (a
     * stopped shimmer still fades what it covers). A recycled holder may last have shown a fake
     * tariff.
     */
    @Suppress("DEPRECATION")
    private fun setupBackgroundShimmer(
        tariff: Tariff,
        holder: TariffViewHolder
    ) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.tv_name).background = null
            findViewById<ShimmerFrameLayout>(R.id.shimmer).hideShimmer()
            findViewById<ShimmerFrameLayout>(R.id.shimmer_cost).hideShimmer()

            findViewById<TextView>(R.id.tv_cost).background = null
        }
    }

    /**
     * Clears the logo background and sets the name. It then loads the icon URI with Glide into the
     * logo, showing the placeholder drawable while loading and on failure.
     */
    private fun showTariff(tariff: Tariff, holder: TariffViewHolder): ViewTarget<ImageView, Drawable> {
        with(holder.itemView) {
            findViewById<ImageView>(R.id.iv_logo).background = null

            findViewById<TextView>(R.id.tv_name).text = tariff.tariffName
            return GlideApp.with(this.context)
                .load(Uri.parse(tariff.tariffIcon))
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(findViewById<ImageView>(R.id.iv_logo))
        }
    }

    /**
     * Shows the estimated price only for a selected tariff whose type is not in
     * dontShowPredvPrice, with a progress bar while predvPrice is null or empty. Unpriced or
     * unselected cards get a two-line centered name to fill the space, and priced selected cards
     * get a one-line name above the cost.
     */
    private fun showDiscountValue(tariff: Tariff, holder: TariffViewHolder) {
        with(holder.itemView) {
            val price = tariff.predvPrice ?: ""

            findViewById<TextView>(R.id.tv_cost).apply {
                visibility = if (tariff.tariffType !in dontShowPredvPrice && tariff.isSelected) View.VISIBLE else View.GONE
            }

            findViewById<ProgressBar>(R.id.progress).apply {
                visibility = if (tariff.tariffType !in dontShowPredvPrice && price.isEmpty() && tariff.isSelected) View.VISIBLE else View.GONE
            }

            val isSelected = tariff.isSelected

            if (tariff.tariffType in dontShowPredvPrice || !isSelected) {
                findViewById<TextView>(R.id.tv_name).minLines = 2
                findViewById<TextView>(R.id.tv_name).maxLines = 2
                findViewById<TextView>(R.id.tv_name).gravity = Gravity.CENTER
            } else {
                findViewById<TextView>(R.id.tv_name).minLines = 1
                findViewById<TextView>(R.id.tv_name).maxLines = 1
                findViewById<TextView>(R.id.tv_name).gravity = Gravity.TOP
                findViewById<TextView>(R.id.tv_cost).gravity = Gravity.TOP
            }

            if (tariff.tariffType !in dontShowPredvPrice) {
                if (price.isNotEmpty()) {
                    val addressList = listener?.addressList()
                    // The "from" label wins only when the listener gives exactly one address.
                    // Otherwise a fixed tariff shows no prefix and any other tariff shows "~".
                    val showFromPrice =
                        listener != null && addressList != null && addressList.size == 1
                    val from: String = when {
                        showFromPrice -> "$fromPrice "
                        tariff.isFix -> ""
                        else -> "~"
                    }

                    // When the price matches the undiscounted cost, the whole text is one
                    // default-sized run. For example, prefix "~", price "100" and currency "$"
                    // give "~100 $".
                    val costText = when (price) {
                        tariff.summaryCostNoDiscount -> {
                            SpannableString("${from}${price} ${currency}").apply {
                                setSpan(
                                    AbsoluteSizeSpan(
                                        textSizeDefault
                                    ),
                                    0,
                                    length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                        }
                        else -> {
                            // With a discount, take prefix "~", price "90", currency "$" and
                            // undiscounted cost "100": the text is "~90$ 100$". Characters from
                            // index 5 ("~90$ ".length) to the end are small and struck through.
                            if (tariff.isSelected) {
                                SpannableString("${from}${price}${currency} ${tariff.summaryCostNoDiscount}${currency}").apply {
                                    setSpan(
                                        AbsoluteSizeSpan(
                                            textSizeSmall
                                        ),
                                        "${from}${price}${currency} ".length,
                                        length,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    setSpan(
                                        StrikethroughSpan(),
                                        "${from}${price}${currency} ".length,
                                        length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            } else {
                                // An unselected card gets no prefix and no old price; its cost
                                // view was set to GONE above but still receives this text.
                                SpannableString("${price} ${currency}")
                            }.apply {
                                // The default size covers the prefix plus "price currency". In the
                                // selected example that is 1 + "90 $".length = 5, which ends
                                // exactly where the small run starts, because both strings hold
                                // one space.
                                setSpan(
                                    AbsoluteSizeSpan(
                                        textSizeDefault
                                    ),
                                    0,
                                    (if (tariff.isSelected) from.length else 0) + "${price} ${currency}".length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                        }
                    }
                    findViewById<TextView>(R.id.tv_cost).text = costText
                } else {
                    // Clears any price left from an earlier bind of this recycled holder while the
                    // estimate is still pending.
                    findViewById<TextView>(R.id.tv_cost).text = ""
                }
            }
        }
    }

    /**
     * Both branches of bind set the info icon, the card frame, the typefaces and the colors, so a
     * recycled holder keeps none of these from its previous tariff.
     */
    inner class TariffViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(tariff: Tariff) {
            with(itemView) {
                // A fake tariff is a loading placeholder: grey normal text, a running shimmer, and
                // bg_shimmer blocks over the name and the cost.
                if (tariff.tariffType == Tariff.TARIFF_TYPE_FAKE) {
                    findViewById<ImageView>(R.id.iv_info).visibility = View.INVISIBLE
                    findViewById<ShimmerFrameLayout>(R.id.shimmer).background = null
                    findViewById<TextView>(R.id.tv_name).setTypeface(null, Typeface.NORMAL)
                    findViewById<TextView>(R.id.tv_name).setTextColor(secondaryColor)
                    findViewById<TextView>(R.id.tv_cost).setTypeface(null, Typeface.NORMAL)
                    findViewById<TextView>(R.id.tv_cost).setTextColor(secondaryColor)
                    findViewById<ShimmerFrameLayout>(R.id.shimmer).showShimmer(true)
                    findViewById<TextView>(R.id.tv_name).apply {
                        background = getDrawableCompat(context, R.drawable.bg_shimmer)
                    }
                    findViewById<TextView>(R.id.tv_cost).apply {
                        background = getDrawableCompat(context, R.drawable.bg_shimmer)
                    }
                } else {
                    findViewById<ImageView>(R.id.iv_info).visibility = if (tariff.isSelected) View.VISIBLE else View.INVISIBLE

                    if (tariff.isSelected) {
                        findViewById<ShimmerFrameLayout>(R.id.shimmer).background = getDrawableCompat(context, R.drawable.frame)
                        findViewById<TextView>(R.id.tv_name).setTypeface(null, Typeface.BOLD)
                        findViewById<TextView>(R.id.tv_name).setTextColor(primaryColor)
                        findViewById<TextView>(R.id.tv_cost).typeface = Typeface.DEFAULT_BOLD
                        findViewById<TextView>(R.id.tv_cost).setTextColor(primaryColor)
                    } else {
                        findViewById<ShimmerFrameLayout>(R.id.shimmer).background = null
                        findViewById<TextView>(R.id.tv_name).setTypeface(null, Typeface.NORMAL)
                        findViewById<TextView>(R.id.tv_name)
                            .setTextColor(secondaryColor)
                        findViewById<TextView>(R.id.tv_cost).setTypeface(null, Typeface.NORMAL)
                        findViewById<TextView>(R.id.tv_cost)
                            .setTextColor(secondaryColor)
                    }
                }

                // Name and price are filled first. setupBackgroundShimmer then removes the
                // placeholder look that a recycled holder may still have from a fake tariff. For a
                // fake tariff that step is skipped so the blocks stay.
                showDiscountValue(tariff, this@TariffViewHolder)
                showTariff(tariff, this@TariffViewHolder)

                if (tariff.tariffType != Tariff.TARIFF_TYPE_FAKE) {
                    setupBackgroundShimmer(tariff, this@TariffViewHolder)
                }

                // The position is read when tapped, not at bind, so it follows later inserts and
                // removals; RecyclerView gives NO_POSITION (-1) if the item is gone.
                setOnClickListener {
                    listener?.onTariffSelected(tariff, bindingAdapterPosition)
                }
            }
        }
    }
}
