package com.melmetor.mistoryview.util.transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue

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
            // For pos 0..1 this gives 1 - pos, so pos 0.5 scales to 0.5. Beyond 1 the value is
            // capped at 1, so pos 2 gives 1.
            1f.coerceAtMost((1f - pos).absoluteValue)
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
