// A small stand-in for Yandex MapKit's map model (com.yandex.android:maps.mobile isn't served from Maven Central here).
// Map keeps the camera and the map objects; a move sets the camera at once and then, on the main thread,
// tells the camera listeners (finished = true) and the move's callback. No tiles are drawn.
package com.yandex.mapkit.map

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.Animation
import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polygon
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

class CameraPosition @JvmOverloads constructor(
    val target: Point = Point(0.0, 0.0), val zoom: Float = 0f, val azimuth: Float = 0f, val tilt: Float = 0f
)

enum class CameraUpdateReason { GESTURES, APPLICATION }

interface CameraListener {
    fun onCameraPositionChanged(map: Map, cameraPosition: CameraPosition, cameraUpdateReason: CameraUpdateReason, finished: Boolean)
}

interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

enum class RotationType { NO_ROTATION, ROTATE }

class IconStyle {
    var anchor: PointF? = null
    var rotationType: RotationType? = null
    var scale: Float? = null
}

class MapWindow internal constructor(val map: Map)

class Map internal constructor(private val view: MapView) {
    fun interface CameraCallback { fun onMoveFinished(completed: Boolean) }

    private val handler = Handler(Looper.getMainLooper())
    private val cameraListeners = ArrayList<CameraListener>()
    val mapObjects = MapObjectCollection(null)
    var cameraPosition = CameraPosition(Point(55.75, 37.62), 10f, 0f, 0f); private set
    var isLiteModeEnabled = false
    var isNightModeEnabled = false
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true

    /**
     * The list holds camera listeners by strong reference, so a listener added here stays alive
     * with the map. MapKit keeps only a weak reference and the app must hold its own, so a
     * listener passed as a temporary object works here but can stop being called with the library.
     */
    fun addCameraListener(listener: CameraListener) { if (listener !in cameraListeners) cameraListeners.add(listener) }
    fun removeCameraListener(listener: CameraListener) { cameraListeners.remove(listener) }

    fun move(position: CameraPosition) = move(position, null, null)

    /**
     * The animation argument is ignored and the camera jumps at once. Listeners get one update
     * with finished = true, and the callback always gets completed = true. MapKit animates the
     * move and reports updates with finished = false while it runs.
     */
    fun move(position: CameraPosition, animation: Animation?, callback: CameraCallback?) {
        cameraPosition = position
        view.invalidate()
        handler.post {
            notifyCamera(CameraUpdateReason.APPLICATION, true)
            callback?.onMoveFinished(true)
        }
    }

    /** The camera that shows the whole box in the view (azimuth and tilt 0). */
    fun cameraPosition(box: BoundingBox): CameraPosition {
        val x1 = mercX(box.southWest.longitude); val x2 = mercX(box.northEast.longitude)
        val y1 = mercY(box.northEast.latitude); val y2 = mercY(box.southWest.latitude)
        val world = tileSize()
        val w = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        val h = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
        val dx = max(x2 - x1, 1e-9) * world; val dy = max(y2 - y1, 1e-9) * world
        val zoom = log2(min(w / dx, h / dy)).toFloat().coerceIn(0f, 19f)
        return CameraPosition(Point(unMercY((y1 + y2) / 2), unMercX((x1 + x2) / 2)), zoom, 0f, 0f)
    }

    internal fun notifyCamera(reason: CameraUpdateReason, finished: Boolean) {
        val position = cameraPosition
        ArrayList(cameraListeners).forEach { it.onCameraPositionChanged(this, position, reason, finished) }
    }

    /** Moves the camera by a screen drag of (dx, dy) pixels, as a gesture. */
    internal fun scrollBy(dx: Float, dy: Float, finished: Boolean) {
        val c = cameraPosition
        val scale = tileSize() * Math.pow(2.0, c.zoom.toDouble())
        val x = mercX(c.target.longitude) - dx / scale
        val y = (mercY(c.target.latitude) - dy / scale).coerceIn(0.0, 1.0)
        cameraPosition = CameraPosition(Point(unMercY(y), unMercX(((x % 1.0) + 1.0) % 1.0)), c.zoom, c.azimuth, c.tilt)
        view.invalidate()
        notifyCamera(CameraUpdateReason.GESTURES, finished)
    }

    /** Screen position of a point for the current camera, with the target at the view's focus point. */
    internal fun toScreen(p: Point): ScreenPoint {
        val c = cameraPosition
        val focus = view.focusPoint ?: ScreenPoint(0f, 0f)
        val scale = tileSize() * Math.pow(2.0, c.zoom.toDouble())
        return ScreenPoint(
            (focus.x + (mercX(p.longitude) - mercX(c.target.longitude)) * scale).toFloat(),
            (focus.y + (mercY(p.latitude) - mercY(c.target.latitude)) * scale).toFloat()
        )
    }

    private fun tileSize() = 256.0 * view.resources.displayMetrics.density
    private fun mercX(lon: Double) = (lon + 180.0) / 360.0
    private fun mercY(lat: Double): Double {
        val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        return (1.0 - ln(tan(r) + 1.0 / Math.cos(r)) / PI) / 2.0
    }
    private fun unMercX(x: Double) = x * 360.0 - 180.0
    private fun unMercY(y: Double) = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y))) - PI / 2.0)
}

open class MapObject internal constructor(val parent: MapObjectCollection?) {
    var userData: Any? = null
    var isVisible = true
    internal val tapListeners = ArrayList<MapObjectTapListener>()
    /**
     * Tap listeners are kept by strong reference here. MapKit holds them weakly, so a listener the
     * app does not store elsewhere keeps firing in this stub but may be collected with the
     * library.
     */
    fun addTapListener(listener: MapObjectTapListener) { if (listener !in tapListeners) tapListeners.add(listener) }
    fun removeTapListener(listener: MapObjectTapListener) { tapListeners.remove(listener) }
}

class MapObjectCollection internal constructor(parent: MapObjectCollection?) : MapObject(parent) {
    internal val children = ArrayList<MapObject>()

    private fun <T : MapObject> add(o: T): T = o.also { children.add(it) }
    fun addCollection(): MapObjectCollection = add(MapObjectCollection(this))
    fun addPlacemark(point: Point): PlacemarkMapObject = add(PlacemarkMapObject(this, point))
    fun addPlacemark(point: Point, image: ImageProvider, style: IconStyle): PlacemarkMapObject =
        addPlacemark(point).apply { setIcon(image, style) }
    fun addPlacemark(point: Point, view: ViewProvider, style: IconStyle): PlacemarkMapObject =
        addPlacemark(point).apply { setView(view, style) }
    fun addPolygon(polygon: Polygon): PolygonMapObject = add(PolygonMapObject(this, polygon))
    fun addPolyline(polyline: Polyline): PolylineMapObject = add(PolylineMapObject(this, polyline))
    fun remove(mapObject: MapObject) { children.remove(mapObject) }
    fun clear() { children.clear() }

    /** Placemarks under this collection, the last added first. */
    internal fun placemarks(): List<PlacemarkMapObject> = children.asReversed().flatMap {
        when (it) { is PlacemarkMapObject -> listOf(it); is MapObjectCollection -> it.placemarks(); else -> emptyList() }
    }
}

class PlacemarkMapObject internal constructor(parent: MapObjectCollection, var geometry: Point) : MapObject(parent) {
    var direction = 0f
    var icon: ImageProvider? = null; private set
    var viewProvider: ViewProvider? = null; private set
    var iconStyle = IconStyle(); private set

    fun setIcon(image: ImageProvider) { icon = image; viewProvider = null }
    fun setIcon(image: ImageProvider, style: IconStyle) { setIcon(image); iconStyle = style }
    fun setView(view: ViewProvider, style: IconStyle) { viewProvider = view; icon = null; iconStyle = style }
}

class PolygonMapObject internal constructor(parent: MapObjectCollection, var geometry: Polygon) : MapObject(parent) {
    var strokeWidth = 1f
    var strokeColor = 0
    var fillColor = 0
}

class PolylineMapObject internal constructor(parent: MapObjectCollection, var geometry: Polyline) : MapObject(parent) {
    var strokeColor = 0
    var strokeWidth = 5f
}
