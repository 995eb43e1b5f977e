// A small stand-in for Yandex MapKit's MapView (com.yandex.android:maps.mobile isn't served from Maven Central here).
// A plain view: it draws a flat background, drags the camera with one finger (reported as GESTURES)
// and hands taps on placemarks to their MapObjectTapListeners. It renders no map.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.ScreenRect
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapWindow
import kotlin.math.abs
import kotlin.math.hypot

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    val map = Map(this)
    val mapWindow = MapWindow(map)
    private var customFocus: ScreenPoint? = null
    private var focusRect: ScreenRect? = null
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE1))
        setWillNotDraw(false)
    }

    /** The screen point the camera target is shown at: the set point, the set rect's centre, or the view's centre. */
    val focusPoint: ScreenPoint?
        get() = customFocus ?: focusRect?.let { ScreenPoint((it.topLeft.x + it.bottomRight.x) / 2, (it.topLeft.y + it.bottomRight.y) / 2) }
            ?: ScreenPoint(width / 2f, height / 2f)

    fun setFocusPoint(point: ScreenPoint?) { customFocus = point }

    fun setFocusRect(rect: ScreenRect?) { focusRect = rect; customFocus = null }

    fun onStart() {}

    fun onStop() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; lastX = downX; lastY = downY; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) > touchSlop) dragging = map.isScrollGesturesEnabled
                if (dragging) map.scrollBy(event.x - lastX, event.y - lastY, false)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (dragging) map.scrollBy(event.x - lastX, event.y - lastY, true) else tap(event.x, event.y)
            MotionEvent.ACTION_CANCEL -> if (dragging) map.scrollBy(0f, 0f, true)
        }
        return true
    }

    private fun tap(x: Float, y: Float) {
        val radius = 24 * resources.displayMetrics.density
        for (mark in map.mapObjects.placemarks()) {
            if (!mark.isVisible || mark.tapListeners.isEmpty()) continue
            val p = map.toScreen(mark.geometry)
            if (abs(p.x - x) <= radius && abs(p.y - y) <= radius) {
                if (ArrayList(mark.tapListeners).any { it.onMapObjectTap(mark, mark.geometry) }) return
            }
        }
    }
}
