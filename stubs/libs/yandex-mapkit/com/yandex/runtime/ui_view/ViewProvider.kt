// A small stand-in for Yandex MapKit's runtime ViewProvider (com.yandex.android:maps.mobile isn't served from Maven Central here).
// snapshot() renders the view into a bitmap, which the placemark keeps as its image.
package com.yandex.runtime.ui_view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class ViewProvider @JvmOverloads constructor(val view: View, val cacheable: Boolean = true) {
    var bitmap: Bitmap? = null; private set

    init { snapshot() }

    fun snapshot() {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        val w = maxOf(view.measuredWidth, view.layoutParams?.width ?: 0, 1)
        val h = maxOf(view.measuredHeight, view.layoutParams?.height ?: 0, 1)
        view.layout(0, 0, w, h)
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
