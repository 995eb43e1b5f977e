/*
 * Button that centres its text and left compound drawable as one block. Gravity pins the content
 * to the start, and onDraw shifts the canvas right by half of the unused inner width.
 */
package com.braderel.pro.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import com.braderel.pro.R
import kotlin.math.max

class CenteredButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.buttonStyle) : AppCompatButton(context, attrs, defStyle) {

    init {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    override fun onDraw(canvas: Canvas) {
        val textWidth = (width - paddingLeft - paddingRight).toFloat()
        var lineWidth = 0f
        layout?.let {
            for (i in 0 until it.lineCount) {
                // getLineRight gives each line's right edge measured from the text start, so the
                // widest line sets the block width.
                lineWidth = max(lineWidth, it.getLineRight(i))
            }
        }
        val drawable = compoundDrawables[0]
        val drawableWidth = (drawable?.intrinsicWidth
                ?: 0) + (if (lineWidth > 0 && drawable != null) compoundDrawablePadding else 0)
        val contentWidth = lineWidth + drawableWidth
        canvas.save()

        canvas.translate((textWidth - contentWidth) / 2, 0f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
