/*
 * Supplies ViewPager pages that each show one product image, loaded with Glide from the Uri at the
 * page's position. All pages share one spinning progress placeholder and fall back to a fixed
 * placeholder drawable if loading fails. The image is 2:1 in wide mode and 1:1 otherwise, and the
 * ratio can be switched off. The pager asks for exactly urlList.size pages, so positions stay
 * within the list.
 */
package com.braderel.pro.ui.shop.product.list

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.request.RequestOptions
import com.braderel.pro.R
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.ui.getColorFromAttr

class ImageCarouselAdapter(
        private val context: Context,
        private val urlList: List<Uri>,
        private val wideMode: Boolean,
        private val isAspectRatioEnabled: Boolean = true
) : PagerAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * One drawable is shared by every page and started once in init, so all placeholders show the
     * same running animation.
     */
    private val circularProgressDrawable = CircularProgressDrawable(context)

    init {
        circularProgressDrawable.setColorSchemeColors(context.getColorFromAttr(R.attr.accent_bg))
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
        circularProgressDrawable.start()
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // instantiateItem returns the inflated view itself as the page key, so matching is a
        // direct equality check.
        return view == (item as ImageView)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.item_product_image, container, false)
        // For example, in wide mode the ratio is 2f, giving an image twice as wide as it is tall.
        val ratio = if (wideMode) 2f else 1f

        view.findViewById<AspectRatioImageView>(R.id.iv_photo)!!.setAspectRatio(ratio)
        view.findViewById<AspectRatioImageView>(R.id.iv_photo)!!.setAspectRatioEnabled(isAspectRatioEnabled)

        // Indexing by position is in range because getCount returns urlList.size.
        if (urlList.isNotEmpty()) {
            GlideApp
                    .with(context)
                    .load(urlList[position])
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.shop_product_image_placeholder)
                    .apply(RequestOptions().centerCrop())
                    .into(view.findViewById<AspectRatioImageView>(R.id.iv_photo))
        } else {
            view.findViewById<AspectRatioImageView>(R.id.iv_photo)!!.setImageResource(R.drawable.shop_product_image_placeholder)
        }

        // PagerAdapter expects the page to be attached to the container before its key is
        // returned.
        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return urlList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as ImageView)
    }
}
