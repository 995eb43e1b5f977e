/*
 * Binds an Additive to a recycler row, showing its photo, name, cost with currency, and selection
 * state. bindClickListener must run before bind. It stores the listener, cast to
 * ProductAdditiveListener, and caches its currency into the lateinit field that bind reads. If
 * bind ran first, reading currency would throw. The listener also decides whether the photo is
 * shown and receives the Additive when the row is clicked.
 */
package com.braderel.pro.ui.shop.product.list

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.ui.dp
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat

class ProductAdditiveViewHolder(itemView: View) : BaseViewHolder<Additive>(itemView) {

    interface ProductAdditiveListener : OnItemClickListener {
        fun shouldShowPhoto(): Boolean
        val currency: String
    }

    private var context: Context = itemView.context
    /**
     * The 10dp value is converted to pixels once and used for the top-left and top-right radii
     * below.
     */
    private val cornerRadii = 10.dp.toFloat()

    private lateinit var currency: String

    private var listener: ProductAdditiveListener? = null

    // Center-cropped image with only the top corners rounded
    private val requestOptions = RequestOptions()
            .transform(CenterCrop(), GranularRoundedCorners(cornerRadii, cornerRadii, 0f, 0f))

    private val circularProgressDrawable = CircularProgressDrawable(context)

    init {
        circularProgressDrawable.setColorSchemeColors(context.getColorFromAttr(R.attr.accent_bg))
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
    }

    override fun bind(data: IHasId) = with(itemView) {
        data as Additive

        val cost = RoundUtils.normalizeCost(data.cost)

        // Comparing to true means a missing listener or a null result hides the photo.
        findViewById<ImageView>(R.id.iv_photo)!!.visibility = if (listener?.shouldShowPhoto() == true) View.VISIBLE else View.GONE
        bindImage(findViewById<ImageView>(R.id.iv_photo)!!, data.image, requestOptions)
        findViewById<TextView>(R.id.tv_additive_name)!!.text = data.name
        // The cost is normalized by RoundUtils first, then joined with the cached currency and a
        // space.
        findViewById<TextView>(R.id.tv_additive_cost)!!.text = "$cost $currency"
        // Selected rows get the accent frame and all other rows the plain product frame.
        findViewById<ConstraintLayout>(R.id.container)!!.background = getDrawableCompat(itemView.context,
                if (data.isSelected) R.drawable.frame_accent else R.drawable.frame_product)

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // selection changes.
        findViewById<ImageButton>(R.id.iv_selected)!!.visibility = if (data.isSelected) View.VISIBLE else View.INVISIBLE

        // The listener is read when the click happens, so it forwards the Additive bound most
        // recently.
        setOnClickListener { listener?.onItemClick(data) }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // Any listener that is not a ProductAdditiveListener, including null, makes this cast
        // throw.
        this.listener = listener as ProductAdditiveListener
        this.currency = this.listener!!.currency
    }

}
