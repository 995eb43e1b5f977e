package com.braderel.pro.ui.other.maps.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Bitmaps for map markers: drawables, pins with a number or time on them, views and provider logos.
 */
object PointUtils {

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Draws text over the drawable. A time pin (isTime) carries it in its round head, the upper part;
     * a stop pin carries it in the middle.
     */
    fun drawTextToBitmap(context: Context, drawableId: Int, text: String, isTime: Boolean): Bitmap {
        val bitmap = drawableToBitmap(ContextCompat.getDrawable(context, drawableId)!!)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            textSize = bitmap.width / 3f
        }
        val centerY = if (isTime) bitmap.height / 3f else bitmap.height / 2f
        canvas.drawText(text, bitmap.width / 2f, centerY - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val metrics = context.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Scales the bitmap to the given width, keeping its proportions.
     */
    fun resizeBitmapToWidth(bitmap: Bitmap, size: Int): Bitmap {
        val height = (bitmap.height * size.toFloat() / bitmap.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, size, height, true)
    }

    /**
     * The provider logo cut to a circle of markerSize with a white rim.
     */
    fun drawProviderMarker(resource: Bitmap, markerSize: Int, bannerImage: String): Bitmap {
        val output = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val radius = markerSize / 2f
        canvas.drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val logo = Bitmap.createScaledBitmap(resource, markerSize, markerSize, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(radius, radius, radius * 0.9f, paint)
        return output
    }
}
