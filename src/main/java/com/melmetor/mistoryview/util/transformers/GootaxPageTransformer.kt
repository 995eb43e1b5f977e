package com.melmetor.mistoryview.util.transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * Pages left of centre slide off at full size, while pages right of centre shrink and stay partly
 * behind the current page.
 */
class GootaxPageTransformer: ViewPager2.PageTransformer {
    override fun transformPage(page: View, pos: Float) {
        val pageHeight = page.height.toFloat()
        val pageWidth = page.width.toFloat()

        // Pages to the left keep full size, pages to the right shrink with distance
        val scaleFactor = if (pos < 0) {
            1f
        } else {
            // This gives 1 / (1 + pos), so pos 1 scales to 0.5 and pos 2 to about 0.33. The value
            // keeps shrinking with distance and never reaches zero.
            1f / (1f + pos)
        }

        page.scaleX = scaleFactor
        page.scaleY = scaleFactor
        page.pivotX = pageWidth * 0.5f
        page.pivotY = pageHeight * 0.5f
        // A right-hand page moves back a quarter of its offset. At pos 1 it shifts -0.25 width.
        page.translationX = if (pos < 0) {
            pageWidth * pos
        } else {
            -pageWidth * pos * 0.25f
        }
    }
}
