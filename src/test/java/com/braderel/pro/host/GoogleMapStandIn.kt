package com.braderel.pro.host

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapFragmentDelegate
import com.google.android.gms.maps.internal.IMapViewDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.google.android.gms.maps.internal.zzar as OnMapReady
import com.google.android.gms.maps.internal.zzat as OnMarkerClick
import com.google.android.gms.maps.internal.zzbf as OnPolygonClick
import com.google.android.gms.maps.internal.zzd as CancelableCallback
import com.google.android.gms.maps.internal.zzf as Creator
import com.google.android.gms.maps.internal.zzal as OnMapClick
import com.google.android.gms.maps.internal.zzan as OnMapLoaded
import com.google.android.gms.maps.internal.zzn as OnCameraChange
import com.google.android.gms.maps.internal.zzp as OnCameraIdle
import com.google.android.gms.maps.internal.zzr as OnCameraMoveCanceled
import com.google.android.gms.maps.internal.zzt as OnCameraMove
import com.google.android.gms.maps.internal.zzv as OnCameraMoveStarted
import com.google.android.gms.maps.internal.zzx as OnCircleClick
import com.google.android.gms.internal.maps.zzi as BitmapDescriptorFactoryDelegate

/**
 * The host's part: on a phone, play-services-maps loads the Google Maps renderer from the Play services app
 * (its loader, maps.internal.zzca in 18.0.x, gives the renderer's creator). Robolectric's device has none, so the
 * loader answers with this plain stand-in: a creator whose map fragment / map view delegates show a plain view and
 * whose GoogleMap delegate keeps the camera and the objects the app adds, reports camera moves to the app's
 * listeners, and turns taps and drags on the view into the app's marker / polygon / map click and camera callbacks.
 * Each delegate is a java.lang.reflect.Proxy over the library's own delegate interface.
 */
@Implements(className = "com.google.android.gms.maps.internal.zzca")
class ShadowMapsRendererLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun zza(context: Context, renderer: MapsInitializer.Renderer?): Creator = HostMaps.creator
    }
}

/** The renderer's side: its creator, factories, and the maps it made (the latest last). */
object HostMaps {
    /** Every map made since the host started, the latest last. */
    val maps = mutableListOf<HostMap>()

    internal val creator: Creator = proxy(Creator::class.java) { name, a ->
        when (name) {
            "zzd" -> 2                                   // the renderer's version
            "zze" -> cameraUpdates
            "zzj" -> bitmapDescriptors
            "zzf" -> HostMap(null).also { maps += it }.fragmentDelegate
            "zzg" -> HostMap(a[1] as GoogleMapOptions?).also { maps += it; it.makeView(ObjectWrapper.unwrap<Context>(a[0] as IObjectWrapper)) }.viewDelegate
            else -> null
        }
    }

    /** CameraUpdateFactory's delegate: each update is a function of the map it is applied to. */
    private val cameraUpdates: ICameraUpdateFactoryDelegate = proxy(ICameraUpdateFactoryDelegate::class.java) { name, a ->
        val move: (HostMap) -> CameraPosition = when (name) {
            "newCameraPosition" -> { _ -> a[0] as CameraPosition }
            "newLatLng" -> { m -> m.camera.with(target = a[0] as LatLng) }
            "newLatLngZoom" -> { m -> m.camera.with(target = a[0] as LatLng, zoom = a[1] as Float) }
            "newLatLngBounds" -> { m -> m.fit(a[0] as LatLngBounds, m.width, m.height, a[1] as Int) }
            "newLatLngBoundsWithSize" -> { m -> m.fit(a[0] as LatLngBounds, a[1] as Int, a[2] as Int, a[3] as Int) }
            "scrollBy" -> { m -> m.camera.with(target = m.fromScreen(m.centre.x + a[0] as Float, m.centre.y + a[1] as Float)) }
            "zoomBy", "zoomByWithFocus" -> { m -> m.camera.with(zoom = m.camera.zoom + a[0] as Float) }
            "zoomIn" -> { m -> m.camera.with(zoom = m.camera.zoom + 1) }
            "zoomOut" -> { m -> m.camera.with(zoom = m.camera.zoom - 1) }
            "zoomTo" -> { m -> m.camera.with(zoom = a[0] as Float) }
            else -> return@proxy null
        }
        ObjectWrapper.wrap(move)
    }

    /** BitmapDescriptorFactory's delegate: a descriptor wraps its bitmap, resource id or name. */
    private val bitmapDescriptors: BitmapDescriptorFactoryDelegate = proxy(BitmapDescriptorFactoryDelegate::class.java) { name, a ->
        ObjectWrapper.wrap(if (name == "zzd" || name == "zze") DEFAULT_MARKER else a[0]!!)
    }

    internal const val DEFAULT_MARKER = "defaultMarker"
}

/**
 * One map of the renderer's stand-in: the GoogleMap delegate the app's GoogleMap wraps, and its view.
 * Tests read [camera] and the objects, and act as the user with [tapMarker], [tapPolygon], [tap] and [dragTo].
 */
class HostMap internal constructor(options: GoogleMapOptions?) {
    var view: View? = null
        private set
    /** Where the camera is: moved by the app's camera updates and by the user's drags. */
    var camera: CameraPosition = options?.camera ?: CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    /** Every object the app added and has not removed, in the order added. */
    val objects = mutableListOf<MapObject>()
    val markers get() = objects.filter { it.kind == "marker" }
    val polygons get() = objects.filter { it.kind == "polygon" }
    val polylines get() = objects.filter { it.kind == "polyline" }
    val circles get() = objects.filter { it.kind == "circle" }
    val activity: Activity? get() = generateSequence(view?.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

    private val listeners = mutableMapOf<String, Any?>()
    private val settings = mutableMapOf<String, Any?>("MapType" to GoogleMap.MAP_TYPE_NORMAL)
    private val ui = mutableMapOf<String, Any?>()
    private var padding = intArrayOf(0, 0, 0, 0)
    private val main = Handler(Looper.getMainLooper())
    private var animation: Pair<Runnable, CancelableCallback?>? = null

    internal val width get() = view?.width?.takeIf { it > 0 } ?: view?.resources?.displayMetrics?.widthPixels ?: 1080
    internal val height get() = view?.height?.takeIf { it > 0 } ?: view?.resources?.displayMetrics?.heightPixels ?: 1920
    private val density get() = view?.resources?.displayMetrics?.density ?: 1f
    /** The camera target's point on the view: the centre of the part that the padding leaves. */
    internal val centre get() = Point(padding[0] + (width - padding[0] - padding[2]) / 2, padding[1] + (height - padding[1] - padding[3]) / 2)

    val delegate: IGoogleMapDelegate = proxy(IGoogleMapDelegate::class.java) { name, a -> onMapCall(name, a) }

    internal val fragmentDelegate: IMapFragmentDelegate = proxy(IMapFragmentDelegate::class.java) { name, a ->
        when (name) {
            "onCreateView" -> ObjectWrapper.wrap(makeView(ObjectWrapper.unwrap<LayoutInflater>(a[0] as IObjectWrapper).context))
            "getMap" -> delegate
            "getMapAsync" -> mapAsync(a[0] as OnMapReady)
            "isReady" -> true
            "onDestroy" -> { destroyed = true; null }
            else -> null
        }
    }

    internal val viewDelegate: IMapViewDelegate = proxy(IMapViewDelegate::class.java) { name, a ->
        when (name) {
            "getView" -> ObjectWrapper.wrap(view!!)
            "getMap" -> delegate
            "getMapAsync" -> mapAsync(a[0] as OnMapReady)
            "onDestroy" -> { destroyed = true; null }
            else -> null
        }
    }

    internal fun makeView(context: Context): View = HostMapView(context, this).also { view = it }

    private var destroyed = false
    /** A phone's map answers getMapAsync once it is ready: later, on the main thread; a map destroyed first never. */
    private fun mapAsync(callback: OnMapReady) { main.post { if (!destroyed) callback.zzb(delegate) } }

    private fun onMapCall(name: String, a: Array<Any?>): Any? = when {
        name == "getCameraPosition" -> camera
        name == "moveCamera" -> move(a[0], GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0, null)
        name == "animateCamera" -> move(a[0], GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, ANIMATION_MS, null)
        name == "animateCameraWithCallback" -> move(a[0], GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, ANIMATION_MS, a[1] as CancelableCallback?)
        name == "animateCameraWithDurationAndCallback" -> move(a[0], GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, (a[1] as Int).toLong(), a[2] as CancelableCallback?)
        name == "stopAnimation" -> cancelAnimation()
        name == "getMapAsync" -> mapAsync(a[0] as OnMapReady)
        name == "setOnMapLoadedCallback" -> { listeners[name] = a[0]; (a[0] as OnMapLoaded?)?.let { main.post { it.zzb() } } }
        name.startsWith("setOn") || name == "setInfoWindowAdapter" || name == "setLocationSource" -> listeners.put(name, a[0]).let { }
        name.startsWith("add") -> MapObject(name.removePrefix("add").lowercase(), this, a[0]!!).also { objects += it; view?.invalidate() }.delegate
        name == "clear" -> { objects.clear(); view?.invalidate() }
        name == "setPadding" -> { padding = intArrayOf(a[0] as Int, a[1] as Int, a[2] as Int, a[3] as Int) }
        name == "getUiSettings" -> uiSettings
        name == "getProjection" -> projection
        name == "getMaxZoomLevel" -> MAX_ZOOM
        name == "getMinZoomLevel" -> MIN_ZOOM
        name == "setMapStyle" || name == "setIndoorEnabled" -> true
        name.startsWith("set") && a.size == 1 -> settings.put(name.removePrefix("set"), a[0]).let { }
        name.startsWith("get") || name.startsWith("is") -> settings[name.removePrefix("get").removePrefix("is")]
        else -> null    // lifecycle calls, snapshots: nothing to do
    }

    private val uiSettings: IUiSettingsDelegate = proxy(IUiSettingsDelegate::class.java) { name, a ->
        when {
            name == "setAllGesturesEnabled" -> listOf("Scroll", "Zoom", "Tilt", "Rotate").forEach { ui[it + "GesturesEnabled"] = a[0] }
            name.startsWith("set") -> { ui[name.removePrefix("set")] = a[0] }
            else -> ui[name.removePrefix("is")] ?: (name != "isZoomControlsEnabled")
        }
    }

    private val projection: IProjectionDelegate = proxy(IProjectionDelegate::class.java) { name, a ->
        when (name) {
            "toScreenLocation" -> ObjectWrapper.wrap(toScreen(a[0] as LatLng))
            "fromScreenLocation" -> ObjectWrapper.unwrap<Point>(a[0] as IObjectWrapper).let { fromScreen(it.x.toFloat(), it.y.toFloat()) }
            "getVisibleRegion" -> {
                val (nl, nr, fl, fr) = listOf(0 to height, width to height, 0 to 0, width to 0).map { (x, y) -> fromScreen(x.toFloat(), y.toFloat()) }
                VisibleRegion(nl, nr, fl, fr, LatLngBounds.builder().include(nl).include(nr).include(fl).include(fr).build())
            }
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> listener(name: String): T? = listeners[name] as T?

    /**
     * The camera goes to where the update says; the app's listeners hear of it as from a phone's renderer, on the
     * main thread after the call: move started, move, then idle (and the callback's onFinish) once the animation ends.
     */
    private fun move(update: Any?, reason: Int, durationMs: Long, callback: CancelableCallback?) {
        val to = ObjectWrapper.unwrap<(HostMap) -> CameraPosition>(update as IObjectWrapper)(this)
        cancelAnimation()
        moveTo(to, reason)
        val end = Runnable { animation = null; callback?.zzc(); listener<OnCameraIdle>("setOnCameraIdleListener")?.zzb() }
        animation = end to callback
        main.postDelayed(end, durationMs)
    }

    private fun moveTo(to: CameraPosition, reason: Int) {
        camera = to.with(zoom = to.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        view?.invalidate()
        main.post {
            listener<OnCameraMoveStarted>("setOnCameraMoveStartedListener")?.zzb(reason)
            listener<OnCameraMove>("setOnCameraMoveListener")?.zzb()
            listener<OnCameraChange>("setOnCameraChangeListener")?.zzb(camera)
        }
    }

    private fun cancelAnimation() {
        val (end, callback) = animation ?: return
        animation = null
        main.removeCallbacks(end)
        callback?.zzb()
        listener<OnCameraMoveCanceled>("setOnCameraMoveCanceledListener")?.zzb()
    }

    // ---- projection (Web Mercator, 256 dp tiles) ----

    private fun world(p: LatLng, zoom: Float = camera.zoom): Pair<Double, Double> {
        val scale = 256.0 * density * 2.0.pow(zoom.toDouble())
        val s = sin(p.latitude * PI / 180).coerceIn(-0.9999, 0.9999)
        return (p.longitude + 180) / 360 * scale to (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * scale
    }

    fun toScreen(p: LatLng): Point {
        val (x, y) = world(p)
        val (cx, cy) = world(camera.target)
        return Point((centre.x + x - cx).roundToInt(), (centre.y + y - cy).roundToInt())
    }

    fun fromScreen(x: Float, y: Float): LatLng {
        val scale = 256.0 * density * 2.0.pow(camera.zoom.toDouble())
        val (cx, cy) = world(camera.target)
        val wx = cx + x - centre.x
        val wy = cy + y - centre.y
        return LatLng(atan(kotlin.math.sinh(PI * (1 - 2 * wy / scale))) * 180 / PI, wx / scale * 360 - 180)
    }

    /** The camera that shows [bounds] whole inside a view of [w]×[h] less [pad] on each side. */
    internal fun fit(bounds: LatLngBounds, w: Int, h: Int, pad: Int): CameraPosition {
        val (x1, y1) = world(LatLng(bounds.northeast.latitude, bounds.southwest.longitude), 0f)
        val (x2, y2) = world(LatLng(bounds.southwest.latitude, bounds.northeast.longitude), 0f)
        val zoom = min(log2(max(w - padding[0] - padding[2] - 2 * pad, 1) / max(x2 - x1, 1e-9)), log2(max(h - padding[1] - padding[3] - 2 * pad, 1) / max(y2 - y1, 1e-9)))
        return camera.with(target = bounds.center, zoom = zoom.toFloat())
    }

    // ---- what the user does ----

    /** The user taps the marker (the first whose tag is [tag]): the app's marker click listener is called. */
    fun tapMarker(tag: Any): Unit = tapMarker(markers.firstOrNull { it.tag == tag } ?: error("no marker tagged $tag among ${markers.map { it.tag }}"))

    fun tapMarker(marker: MapObject) {
        val box = marker.iconBox() ?: error("marker ${marker.tag} is not on the map view")
        touch(box.left + box.width / 2f, box.top + box.height / 2f)
    }

    /** The user taps inside the polygon (the first whose tag is [tag]): the app's polygon click listener is called. */
    fun tapPolygon(tag: Any): Unit = tapPolygon(polygons.firstOrNull { it.tag == tag } ?: error("no polygon tagged $tag among ${polygons.map { it.tag }}"))

    fun tapPolygon(polygon: MapObject) {
        val inside = (listOf(LatLng(polygon.points.map { it.latitude }.average(), polygon.points.map { it.longitude }.average())) +
            polygon.points.map { LatLng((it.latitude * 9 + polygon.points[0].latitude) / 10, it.longitude) })
            .firstOrNull { polygon.contains(it) } ?: polygon.points.first()
        tap(inside)
    }

    /** The user taps the map at [at] (a marker there, else a clickable polygon or circle, else the map). */
    fun tap(at: LatLng): Unit = toScreen(at).let { touch(it.x.toFloat(), it.y.toFloat()) }

    /**
     * The user drags the map with one finger, from the camera target (the centre of the map's padding) on, until [to]
     * is under it; the finger may leave the view, as on a phone the touch stays with the map.
     */
    fun dragTo(to: LatLng) {
        val p = toScreen(to)
        val c = centre
        touch(c.x.toFloat(), c.y.toFloat(), (c.x - p.x).toFloat(), (c.y - p.y).toFloat())
    }

    /** Touch events on the map view, as a finger would give them: down at (x, y), moved by (dx, dy) in steps, up. */
    private fun touch(x: Float, y: Float, dx: Float = 0f, dy: Float = 0f) {
        val v = view ?: error("the map has no view")
        check(x in 0f..width.toFloat() && y in 0f..height.toFloat()) { "($x, $y) is outside the map view (${width}x$height): drag the map first" }
        // The events go to the root view of the map's fragment, so the app's own wrapper views see them too.
        val target = generateSequence(v) { it.parent as? View }.firstOrNull { it.getTag(androidx.fragment.R.id.fragment_container_view_tag) != null } ?: v
        val origin = IntArray(2).also { v.getLocationInWindow(it) }
        val base = IntArray(2).also { target.getLocationInWindow(it) }
        val ox = origin[0] - base[0]
        val oy = origin[1] - base[1]
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, ex: Float, ey: Float, dt: Long) {
            val e = MotionEvent.obtain(t, t + dt, action, ex + ox, ey + oy, 0)
            target.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x, y, 0)
        val steps = if (dx == 0f && dy == 0f) 0 else 10
        for (k in 1..steps) send(MotionEvent.ACTION_MOVE, x + dx * k / steps, y + dy * k / steps, 10L * k)
        send(MotionEvent.ACTION_UP, x + dx, y + dy, 10L * steps + 50)
    }

    /** The renderer's side of a touch on its view: drags move the camera, a tap clicks what is under the finger. */
    private var down: Pair<Float, Float>? = null
    private var last: Pair<Float, Float>? = null
    private var dragging = false

    internal fun onTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { down = e.x to e.y; last = down; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val (x0, y0) = down ?: return true
                val slop = ViewConfiguration.get(view!!.context).scaledTouchSlop
                if (!dragging && hypot(e.x - x0, e.y - y0) > slop && ui["ScrollGesturesEnabled"] != false) {
                    dragging = true
                    cancelAnimation()
                }
                if (dragging) {
                    val (lx, ly) = last!!
                    moveTo(camera.with(target = fromScreen(centre.x - (e.x - lx), centre.y - (e.y - ly))), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                    last = e.x to e.y
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) main.post { listener<OnCameraIdle>("setOnCameraIdleListener")?.zzb() }
                else clickAt(e.x, e.y)
                down = null
            }
        }
        return true
    }

    /** The marker a tap at (x, y) of the map view hits: the last drawn visible one whose icon holds the point. */
    fun markerAt(x: Float, y: Float): MapObject? =
        objects.lastOrNull { o -> o.kind == "marker" && o.visible && o.iconBox()?.let { (l, t, w, h) -> x in l..l + w && y in t..t + h } == true }

    private fun clickAt(x: Float, y: Float) {
        val at = fromScreen(x, y)
        val marker = markerAt(x, y)
        if (marker != null) {
            val consumed = listener<OnMarkerClick>("setOnMarkerClickListener")?.zzb(marker.delegate as com.google.android.gms.internal.maps.zzx) ?: false
            if (!consumed) move(ObjectWrapper.wrap { m: HostMap -> m.camera.with(target = marker.position!!) }, GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION, ANIMATION_MS, null)
            return
        }
        val shape = objects.sortedBy { it.zIndex }.lastOrNull { it.visible && it.clickable && it.contains(at) }
        when (shape?.kind) {
            "polygon" -> listener<OnPolygonClick>("setOnPolygonClickListener")?.zzb(shape.delegate as com.google.android.gms.internal.maps.zzaa)
            "circle" -> listener<OnCircleClick>("setOnCircleClickListener")?.zzb(shape.delegate as com.google.android.gms.internal.maps.zzl)
            else -> listener<OnMapClick>("setOnMapClickListener")?.zzb(at)
        }
    }

    internal fun iconBitmap(icon: Any?): Bitmap? = when (icon) {
        is Bitmap -> icon
        is Int -> runCatching { ContextCompat.getDrawable(view!!.context, icon)?.toBitmap() }.getOrNull()
        else -> null
    }

    internal fun metresToPixels(metres: Double, lat: Double) = (metres / (156_543.034 * cos(lat * PI / 180) / 2.0.pow(camera.zoom.toDouble())) * density).toFloat()

    companion object {
        const val ANIMATION_MS = 300L
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
    }
}

internal fun CameraPosition.with(target: LatLng = this.target, zoom: Float = this.zoom) = CameraPosition(target, zoom, tilt, bearing)

/**
 * A marker, polygon, polyline, circle, ground or tile overlay the app added: its options' values, then whatever
 * the app sets. [delegate] is the library's delegate for it (what Marker, Polygon, … wrap).
 */
class MapObject internal constructor(val kind: String, private val map: HostMap, options: Any) {
    internal val props: MutableMap<String, Any?> = options.javaClass.methods
        .filter { it.parameterCount == 0 && it.declaringClass == options.javaClass && (it.name.startsWith("get") || it.name.startsWith("is")) }
        .associate { m -> m.name.removePrefix("get").removePrefix("is").replaceFirstChar { it.lowercase() } to m.invoke(options).let { if (it is List<*>) ArrayList(it) else it } }
        .toMutableMap()
    val id = "${kind.first()}${++count}"
    val position: LatLng? get() = (props["position"] ?: props["center"] ?: props["location"]) as LatLng?
    @Suppress("UNCHECKED_CAST")
    val points: List<LatLng> get() = props["points"] as? List<LatLng> ?: emptyList()
    /** The tag the app set (Marker.setTag / Polygon.setTag / …). */
    val tag: Any? get() = (props["tag"] as? IObjectWrapper)?.let { ObjectWrapper.unwrap<Any>(it) }
    val title: String? get() = props["title"] as String?
    val visible get() = props["visible"] != false
    val clickable get() = props["clickable"] == true
    val zIndex get() = props["zIndex"] as Float? ?: 0f
    internal val icon: Any? get() = when (val i = props["icon"]) {
        is com.google.android.gms.maps.model.BitmapDescriptor -> ObjectWrapper.unwrap<Any>(i.zza())
        is IObjectWrapper -> ObjectWrapper.unwrap<Any>(i)
        else -> null
    }

    private val table = TABLES.getValue(kind)
    @Suppress("UNCHECKED_CAST")
    val delegate: Any = proxy(Class.forName("com.google.android.gms.internal.maps." + table.getValue("class")) as Class<Any>) { name, a ->
        when (name) {
            table["id"] -> id
            table["remove"] -> { map.objects.remove(this); map.view?.invalidate(); null }
            table["equals"] -> a[0] === delegateRef
            table["hash"] -> id.hashCode()
            else -> table[name]?.let { prop -> if (a.isEmpty()) props[prop] ?: NO_TAG.takeIf { prop == "tag" } else { props[prop] = if (a[0] is List<*>) ArrayList(a[0] as List<*>) else a[0]; map.view?.invalidate(); null } }
        }
    }
    private val delegateRef get() = delegate

    override fun toString() = "$kind $id tag=$tag position=$position points=${points.size}"

    /** Whether [p] lies inside this polygon or circle (ray casting; metres for a circle). */
    fun contains(p: LatLng): Boolean = when (kind) {
        "polygon" -> points.indices.count { i ->
            val a = points[i]; val b = points[(i + 1) % points.size]
            (a.latitude > p.latitude) != (b.latitude > p.latitude) &&
                p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
        } % 2 == 1
        "circle" -> position?.let { c ->
            val dLat = (p.latitude - c.latitude) * 111_320
            val dLng = (p.longitude - c.longitude) * 111_320 * cos(c.latitude * PI / 180)
            hypot(dLat, dLng) <= (props["radius"] as Double? ?: 0.0)
        } ?: false
        else -> false
    }

    /** Where a marker's icon is on the map view: left, top, width, height. */
    internal fun iconBox(): Quad? {
        val p = map.toScreen(position ?: return null)
        val bmp = map.iconBitmap(icon)
        val d = map.view?.resources?.displayMetrics?.density ?: 1f
        val w = bmp?.width?.toFloat() ?: (26 * d)
        val h = bmp?.height?.toFloat() ?: (40 * d)
        return Quad(p.x - (props["anchorU"] as Float? ?: 0.5f) * w, p.y - (props["anchorV"] as Float? ?: 1f) * h, w, h)
    }

    data class Quad(val left: Float, val top: Float, val width: Float, val height: Float)

    companion object {
        private var count = 0
        /** What the renderer answers for an object without a tag: a wrapper of null (ObjectWrapper.wrap(null)). */
        private val NO_TAG = ObjectWrapper::class.java.getMethod("wrap", Any::class.java).invoke(null, null) as IObjectWrapper
        /** The library's delegate interface of each kind, and which of its (obfuscated) methods reads or sets what. */
        private val TABLES = mapOf(
            "marker" to "class=zzx id=zzj remove=zzn equals=zzC hash=zzg zzd=alpha zze=rotation zzf=zIndex zzh=tag zzi=position zzk=snippet zzl=title " +
                "zzo=alpha zzq=draggable zzr=flat zzs=icon zzu=position zzv=rotation zzw=snippet zzx=tag zzy=title zzz=visible zzA=zIndex zzD=draggable zzE=flat zzG=visible",
            "polygon" to "class=zzaa id=zzk remove=zzo equals=zzB hash=zzi zzd=strokeWidth zze=zIndex zzf=fillColor zzg=strokeColor zzh=strokeJointType zzj=tag " +
                "zzl=holes zzm=points zzn=strokePattern zzp=clickable zzq=fillColor zzr=geodesic zzs=holes zzt=points zzu=strokeColor zzv=strokeJointType " +
                "zzw=strokePattern zzx=strokeWidth zzy=tag zzz=visible zzA=zIndex zzC=clickable zzD=geodesic zzE=visible",
            "polyline" to "class=zzad id=zzl remove=zzo equals=zzB hash=zzh zzd=width zze=zIndex zzf=color zzg=jointType zzi=tag zzj=endCap zzk=startCap " +
                "zzm=pattern zzn=points zzp=clickable zzq=color zzr=endCap zzs=geodesic zzt=jointType zzu=pattern zzv=points zzw=startCap zzx=tag " +
                "zzy=visible zzz=width zzA=zIndex zzC=clickable zzD=geodesic zzE=visible",
            "circle" to "class=zzl id=zzl remove=zzn equals=zzy hash=zzi zzd=radius zze=strokeWidth zzf=zIndex zzg=fillColor zzh=strokeColor zzj=tag zzk=center " +
                "zzm=strokePattern zzo=center zzp=clickable zzq=fillColor zzr=radius zzs=strokeColor zzt=strokePattern zzu=strokeWidth zzv=tag zzw=visible " +
                "zzx=zIndex zzz=clickable zzA=visible",
            "groundoverlay" to "class=zzo id=zzm remove=zzn equals=zzz hash=zzi zzd=bearing zze=height zzf=transparency zzg=width zzh=zIndex zzj=tag " +
                "zzk=location zzl=bounds zzo=bearing zzp=clickable zzs=image zzt=location zzu=bounds zzv=tag zzw=transparency zzx=visible zzy=zIndex zzA=clickable zzB=visible",
            "tileoverlay" to "class=zzag id=zzg remove=zzi equals=zzn hash=zzf zzd=transparency zze=zIndex zzj=fadeIn zzk=transparency zzl=visible zzm=zIndex zzo=fadeIn zzp=visible",
        ).mapValues { (_, spec) -> spec.split(' ').associate { it.substringBefore('=') to it.substringAfter('=') } }
    }
}

/** The map's view: a plain background with the app's shapes and markers drawn where the camera puts them. */
@SuppressLint("ViewConstructor")
private class HostMapView(context: Context, private val map: HostMap) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xEC, 0xE8, 0xDF))
        for (o in map.objects.filter { it.visible }.sortedBy { it.zIndex }) {
            val pts = o.points.map { map.toScreen(it) }
            when (o.kind) {
                "polygon", "polyline" -> {
                    val path = Path().apply { pts.forEachIndexed { k, p -> if (k == 0) moveTo(p.x.toFloat(), p.y.toFloat()) else lineTo(p.x.toFloat(), p.y.toFloat()) } }
                    if (o.kind == "polygon") {
                        path.close()
                        paint.style = Paint.Style.FILL; paint.color = o.props["fillColor"] as Int? ?: 0
                        canvas.drawPath(path, paint)
                    }
                    paint.style = Paint.Style.STROKE
                    paint.color = (o.props["strokeColor"] ?: o.props["color"]) as Int? ?: Color.BLACK
                    paint.strokeWidth = (o.props["strokeWidth"] ?: o.props["width"]) as Float? ?: 10f
                    canvas.drawPath(path, paint)
                }
                "circle" -> {
                    val c = map.toScreen(o.position ?: continue)
                    paint.style = Paint.Style.FILL; paint.color = o.props["fillColor"] as Int? ?: 0
                    canvas.drawCircle(c.x.toFloat(), c.y.toFloat(), map.metresToPixels(o.props["radius"] as Double? ?: 0.0, o.position!!.latitude), paint)
                }
                "marker" -> {
                    val (l, t, w, h) = o.iconBox() ?: continue
                    val bmp = map.iconBitmap(o.icon)
                    // Robolectric's bitmap drawing copies rows without clipping: an icon past the view's edge is left out.
                    if (bmp != null) { if (l >= 0 && t >= 0 && l + bmp.width <= width && t + bmp.height <= height) canvas.drawBitmap(bmp, l, t, null) }
                    else { paint.style = Paint.Style.FILL; paint.color = Color.rgb(0xEA, 0x43, 0x35); canvas.drawCircle(l + w / 2, t + w / 2, w / 2, paint) }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = map.onTouch(event)
}

/** A java.lang.reflect.Proxy over a Play services delegate interface; unanswered calls get their type's zero value. */
internal fun <T> proxy(type: Class<T>, answer: (name: String, args: Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
        val a: Array<Any?> = args ?: emptyArray()
        when {
            m.declaringClass == Any::class.java -> when (m.name) {
                "equals" -> self === a[0]
                "hashCode" -> System.identityHashCode(self)
                else -> "${type.simpleName} stand-in"
            }
            m.name == "asBinder" -> null
            else -> answer(m.name, a).takeUnless { it == Unit } ?: zero(m.returnType)
        }
    })

private fun zero(type: Class<*>): Any? = when (type) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Float.TYPE -> 0f
    java.lang.Double.TYPE -> 0.0
    java.lang.Long.TYPE -> 0L
    List::class.java -> emptyList<Any>()
    else -> null
}
