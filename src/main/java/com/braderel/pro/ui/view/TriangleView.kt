/*
 * Fills a triangle whose base is the view's top edge and whose tip is the middle of its bottom
 * edge, in the color last given to setTriangleColor or changeColor.
 */
package com.braderel.pro.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A triangle pointing down across the whole view, such as the tip under a map marker label.
 */
class TriangleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    fun setTriangleColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun changeColor(color: Int) {
        setTriangleColor(color)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The path is rebuilt on each draw from the current size, so a resize needs no extra step;
        // reset clears the previous outline.
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        // For a 20 by 10 view the corners are (0,0), (20,0) and (10,10).
        path.lineTo(width / 2f, height.toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }
}
