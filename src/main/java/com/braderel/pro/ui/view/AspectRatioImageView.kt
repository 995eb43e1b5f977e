package com.braderel.pro.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that, while the aspect ratio is enabled, takes its height from its width:
 * height = width / aspectRatio, so 2f gives a picture twice as wide as it is high.
 */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var aspectRatio = 1f
    private var aspectRatioEnabled = false

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    fun setAspectRatioEnabled(enabled: Boolean) {
        aspectRatioEnabled = enabled
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!aspectRatioEnabled || aspectRatio <= 0f) return
        val width = measuredWidth
        setMeasuredDimension(width, (width / aspectRatio).toInt())
    }
}
