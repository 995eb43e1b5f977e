/*
 * Shows a ride or delivery order on a MapKit map: its addresses, route and assigned car, plus free
 * cars, boats, docks, provider markers, delivery polygons and label bubbles. Camera movement is
 * reported back to a MapFragmentCallback. The host first feeds state through setters such as
 * setOrder, setAddressList and setProfile, then calls drawing methods like onUpdatePoints,
 * showCarsDuration and showRoute. Every camera change passes through onCameraIdle. There the flags
 * isMovedWithReverse, autoEnableMovedWithReverseFlag and isCameraMovesNow decide whether to report
 * motion, switch tracking off, update the profile city and ask for reverse geocoding. Each kind of
 * object has its own MapObjectCollection, created in onMapReady, which runs from onCreateView
 * after onCreate has loaded the city list and profile.
 */
package com.braderel.pro.ui.other.maps.yandex

import android.Manifest
import android.animation.FloatEvaluator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.Dock
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.storage.dao.ProfileDao
import com.braderel.pro.data.storage.dao.TenantDao
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory.MapFragmentCallback
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour
import com.braderel.pro.ui.other.maps.utils.PointUtils
import com.braderel.pro.ui.view.TriangleView
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.ScreenRect
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.BoundingBoxHelper
import com.yandex.mapkit.geometry.LinearRing
import com.yandex.mapkit.geometry.Polygon
import com.yandex.mapkit.geometry.PolylineBuilder
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolygonMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.i18n.I18nManagerFactory
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider
import org.json.JSONArray
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Serves as the MapController that the host drives. It also listens to its own camera, and to taps
 * on boat and dock placemarks, whose userData carries a type prefix.
 */
class FragmentYMap : Fragment, CameraListener, MapController, MapObjectTapListener {

    /**
     * Used only as a prefix for debug logs, which are written only while enableMapLog is true.
     */
    private val TAG = this.javaClass.simpleName

    /**
     * When true, the next finished camera move reports STATE_IDLE and sends the camera target to
     * onReverseRequest, and then the flag is set back to false. showCurrentLocation,
     * setMovedWithReverse and user gestures set it again.
     */
    private var isMovedWithReverse: Boolean = true
    /**
     * When true, a finished gesture re-arms isMovedWithReverse even if the order has more than one
     * address. With one address or fewer, a gesture re-arms it in any case.
     */
    private var autoEnableMovedWithReverseFlag: Boolean = true
    /**
     * Set true before each programmatic move and false in its completion callback. onCameraIdle
     * also sets it to !moveFinished. While it is true, gesture frames do not fire the
     * start-of-motion callback again.
     */
    private var isCameraMovesNow: Boolean = false

    /**
     * Used until setOrder is called. Its status and orderType choose most drawing branches;
     * "temp", "new", "car_assigned", "car_at_place", "executing" and "SHOP" are compared
     * throughout.
     */
    private var order: Order = Order("temp")
    /**
     * Filled by drawMarkerForm and emptied only by resetWarningMarkerList.
     */
    private val markerList = mutableListOf<PlacemarkMapObject>() //Коллекция для маркеров предупреждения
    /**
     * Mirrors the placemarks in boatCollection and is cleared together with it in
     * clearBoatMarkers. The same pairing holds for the car, dock and address lists below.
     */
    private val boatObjectList = mutableListOf<PlacemarkMapObject>()
    private val carsObjectList = mutableListOf<PlacemarkMapObject>()
    private val docksObjectList = mutableListOf<PlacemarkMapObject>()
    private val addressObjectList = mutableListOf<PlacemarkMapObject>()
    /**
     * Holds provider markers added asynchronously when Glide delivers a logo.
     * clearAndPrepareProviderMarkerList removes them one by one from shopAddressCollection.
     */
    private val providerAddressList = mutableListOf<PlacemarkMapObject>()
    /**
     * Polygons added by drawProviderAddress, which removes every one of them at the start of its
     * next call.
     */
    private val providerAddressPolygonList = mutableListOf<PolygonMapObject>()
    /**
     * Replaced as a whole by showMapObjects. The redraw methods rebuild the placemarks from these
     * snapshots.
     */
    private var dockList: MutableList<Dock> = mutableListOf()
    private var boatList: MutableList<Boat> = mutableListOf()
    private var freeCarList: MutableList<Car> = mutableListOf()

    /**
     * The order's stops. Index 0 is the start point and gets the pointer or time pin; indices from
     * 1 get numbered stop pins. Replaced by setAddressList.
     */
    private var addressList: MutableList<Address> = mutableListOf()

    /**
     * Koin-injected; resolved on first access, which happens in onCreate.
     */
    private val tenantDao: TenantDao by inject()
    private val profileDao: ProfileDao by inject()
    private val preferencesHelper: PreferencesHelper by inject()

    private lateinit var root: View
    /**
     * Null until onCreateView, so every map call uses a safe call and silently does nothing before
     * then.
     */
    private var map: Map? = null
    private var routeListCollection: MapObjectCollection? = null
    private var boatCollection: MapObjectCollection? = null
    private var dockCollection: MapObjectCollection? = null
    private var carsCollection: MapObjectCollection? = null
    private var busyCarCollection: MapObjectCollection? = null
    private var markerCollection: MapObjectCollection? = null
    private var pointListCollection: MapObjectCollection? = null
    /**
     * Internal, unlike the other collections, so code elsewhere in the module can reach provider
     * markers.
     */
    internal var shopAddressCollection: MapObjectCollection? = null
    private var shopAddressPolygonCollection: MapObjectCollection? = null
    /**
     * The single placemark for the assigned car, reused and moved on each showCarInOrder. It is
     * included in camera fits when withDriver is true.
     */
    private var carBusyMark: PlacemarkMapObject? = null
    /**
     * Kept so that animateCameraByMarkers can include the route's extent. Set to null by
     * clearRoute.
     */
    private var routeObject: PolylineMapObject? = null
    /**
     * Minutes to the nearest free car. It is at least 1 when set from showCarsDuration, and 0 when
     * no durations came. It labels the start pin in onUpdatePoints.
     */
    private var nearestDuration: Int = 0
    /**
     * The only ripple animator. Starting a new ripple, stopRippleAnimation and onDestroyView all
     * cancel it.
     */
    private var valueAnimator: ValueAnimator? = null
    private var accentColor: Int = 0
    /**
     * Maps a coordinate to a tenant City, or to null outside all known cities. It is rebuilt from
     * TenantDao in onCreate and onUpdateTenantCity.
     */
    private var detectCity: DetectCity? = null
    private var city: City? = null
    private var userLocationLayer: UserLocationLayer? = null
    private var profile: Profile? = null
    /**
     * Last known location. If it is still null when the map becomes ready, onMapReady fills it
     * from a city or from the stored defaults.
     */
    private var currentlocation: LatLng? = null
    /**
     * When true, finished moves update the profile city and call onPolygonDetect only when a city
     * was found. When false, they do so even with a null city.
     */
    private var allowOutsideZone: Boolean = false
    private var enableMapLog = false
    private var callBack: MapFragmentCallback? = null
    private var mapOffset = 0
    /**
     * Active mode sets the initial anchor, lets updateTrackingAnchor map order status to a
     * tracking mode, picks a focus rect rather than a focus point in setOffset, and skips the
     * initial centering in onMapReady.
     */
    private var isActiveState: Boolean = false
    /**
     * Camera tracking mode. It stays null until the active constructor or setOrder sets it, and
     * user gestures switch it to ANCHOR_OFF.
     */
    private var anchor: MapTrackingBehaviour? = null
    /**
     * Remembered from showCarInOrder; in the shown code it is read only in a log line.
     */
    private var carBusy: Car? = null

    /**
     * Needed by the framework when it recreates the fragment. Callback, offset and flags then keep
     * their defaults, so every callBack?. call is skipped.
     */
    constructor()

    /**
     * Stores the host callback and mode flags. In active mode the camera starts anchored to
     * address A.
     */
    constructor(callBack: MapFragmentCallback, offset: Int, activeState: Boolean, allowOutsideZone: Boolean) {
        this.allowOutsideZone = allowOutsideZone
        this.callBack = callBack
        this.mapOffset = offset
        this.isActiveState = activeState
        if (activeState) anchor = MapTrackingBehaviour.ANCHOR_A
    }

    /**
     * Runs before onCreateView, so detectCity and profile are ready when onMapReady runs. Both DAO
     * calls run synchronously on the calling thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null city list gives a detector built on an empty list.
        detectCity = DetectCity(tenantDao.getCityList() ?: listOf())
        profile = profileDao.getProfile()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent. The map comes straight from the MapView and is used at once
        // by onMapReady.
        root = inflater.inflate(R.layout.fragment_yandex_map, null)
        map = (root.findViewById<MapView>(R.id.map_view)).map
        onMapReady()
        // Resolved only after onMapReady has run, so that call still sees 0. Later calls such as
        // showRoute and showRipples read this value.
        accentColor = activity?.getColorFromAttr(R.attr.accent_bg) ?: 0

        return root
    }

    /**
     * No-op; nothing is released here.
     */
    override fun clear() {
    }

    /**
     * Sets up collections, an optional user-location layer, camera settings and the initial
     * location. In passive mode it then centers the camera, and a draft order with several stops
     * gets its points drawn.
     */
    private fun onMapReady() {
        initMapCollections()
        
        activity?.let {
            // The location layer is created only when either location permission is held, and it
            // starts hidden. setShowCurrentLocation can create it later if permission arrives
            // afterwards.
            if (it.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val mapKit = MapKitFactory.getInstance()
                val mapView = root.findViewById<MapView>(R.id.map_view)
                userLocationLayer = mapKit.createUserLocationLayer(mapView.mapWindow)
                userLocationLayer?.isVisible = false
            }
        }

        // The host is told the map is ready before the camera listener is registered and the map
        // flags are set.
        callBack?.onMapReady()
        map?.addCameraListener(this)
        map?.isLiteModeEnabled = true
        // Rotation gestures are off here, so the azimuth stays at whatever the code sets, which is
        // 0 in most moves. setGesturesEnabled can turn rotation back on.
        map?.isRotateGesturesEnabled = false
        map?.isNightModeEnabled = false
        callBack?.onMapChangedState(STATE_START)

        // Falls back to the DAO, and the !! throws if no profile is stored at all.
        val prof = profile ?: profileDao.getProfile()!!
        if (currentlocation == null) {
            val def_latStr = preferencesHelper.getText("PREF_DEFAULT_LAT")
            // City choice: if PREF_FIRST_SCREEN is "shop", the profile's city is used. Otherwise,
            // with no stored default latitude, the first tenant city is used; with a stored
            // default latitude, city is null, so the stored coordinates are used below.
            val city = if (preferencesHelper.getText("PREF_FIRST_SCREEN") == "shop") {
                tenantDao.getCity(prof.cityId)
            } else {
                if (def_latStr.isEmpty()) {
                    tenantDao.getFirstCity()
                } else {
                    null
                }
            }
            currentlocation = if (city != null) {
                LatLng(city.lat, city.lon)
            } else {
                if (def_latStr.isNotEmpty()) LatLng(def_latStr.toDouble(), preferencesHelper.getText("PREF_DEFAULT_LON").toDouble()) else LatLng(
                    55.7525246,
                    37.6230531
                )
            }
        } else {
            // With a known location and at least one address, the location's city becomes the
            // profile city, and the first address is moved to that location.
            if (addressList.isNotEmpty()) {
                detectCity?.let { detector ->
                    city = detector.getCity(currentlocation ?: return)
                    city?.let {
                        addressList[0].setLocation(currentlocation!!)
                        prof.cityId = it.cityId
                        prof.balanceCurrency = it.currency
                        profileDao.setProfileCityData(prof.id, it.cityId, it.currency)
                        callBack?.onPolygonDetect(city)
                    }
                }
            }
        }

        // Passive mode centers on the location without animation and marks the move for a reverse
        // request. Active mode leaves the camera to the tracking anchor.
        if (!isActiveState) currentlocation?.let {
            showCurrentLocation(it, true, false, true)
        }
        // A draft order with two or more stops is drawn straight away. Otherwise points wait for
        // an explicit onUpdatePoints.
        if (order.status == "temp" && addressList.size > 1) {
            onUpdatePoints(false)
        }

    }

    /**
     * Each call adds nine new collections to the map. onUpdatePoints calls it again only when
     * pointListCollection is still null.
     */
    private fun initMapCollections() {
        busyCarCollection = map?.mapObjects?.addCollection()
        boatCollection = map?.mapObjects?.addCollection()
        dockCollection = map?.mapObjects?.addCollection()
        carsCollection = map?.mapObjects?.addCollection()
        pointListCollection = map?.mapObjects?.addCollection()
        routeListCollection = map?.mapObjects?.addCollection()
        markerCollection = map?.mapObjects?.addCollection()
        shopAddressCollection = map?.mapObjects?.addCollection()
        shopAddressPolygonCollection = map?.mapObjects?.addCollection()
    }

    /**
     * Receives every camera frame, not just the final one, and forwards the reason and the
     * finished flag.
     */
    override fun onCameraPositionChanged(p0: Map, cameraPosition: CameraPosition, cameraUpdateSource: CameraUpdateReason, moveFinished: Boolean) {
        onCameraIdle(cameraUpdateSource, moveFinished)
    }

    /**
     * Example drag: the first frame has reason GESTURES, moveFinished false and isCameraMovesNow
     * false. This fires onMotionAction(0), sets the anchor to OFF and sets isCameraMovesNow true,
     * so later frames skip the block. The last frame has moveFinished true, fires
     * onMotionAction(1) and clears isCameraMovesNow.
     */
    private fun onCameraIdle(cameraUpdateSource: CameraUpdateReason, moveFinished: Boolean) {
        // && binds tighter than ||, so this reads as (a gesture frame while not already moving) or
        // (any finished move).
        if (cameraUpdateSource == CameraUpdateReason.GESTURES && !isCameraMovesNow || moveFinished) {
            callBack?.onMotionAction(if (moveFinished) 1 else 0)
            if (cameraUpdateSource == CameraUpdateReason.GESTURES) {
                val behaviour = MapTrackingBehaviour.ANCHOR_OFF
                callBack?.onAnchorUpdated(behaviour)
                anchor = behaviour
            }
        }
        isCameraMovesNow = !moveFinished

        // The focus point is forwarded on every frame whenever the MapView returns one, so the
        // host can keep its center pin aligned.
        root.findViewById<MapView>(R.id.map_view).focusPoint?.let {
            callBack?.onMarkerPositionReceived(Point(it.x.toInt(), it.y.toInt()))
        }

        // moveFinished has just set isCameraMovesNow to false, so this block runs once per
        // finished move.
        if (moveFinished && !isCameraMovesNow) {
            if (cameraUpdateSource == CameraUpdateReason.GESTURES) {
                if (addressList.size <= 1 || autoEnableMovedWithReverseFlag) isMovedWithReverse = true
            }
            if (isMovedWithReverse) {
                callBack?.onMapChangedState(STATE_IDLE)
                val point = map?.cameraPosition?.target
                if (point != null) {
                    city = detectCity?.getCity(point.latitude, point.longitude)
                    // With allowOutsideZone, the city logic runs only inside a known city. Without
                    // it, the logic also runs with a null city, which deletes the tariff list.
                    if (allowOutsideZone && city != null || !allowOutsideZone) {
                        // Only a single-stop order lets the camera target redefine the profile's
                        // city and currency.
                        if (addressList.size == 1) {
                            val detectedCity = city
                            if (detectedCity != null) {
                                profile?.let { p ->
                                    p.cityId = detectedCity.cityId
                                    p.balanceCurrency = detectedCity.currency
                                    profileDao.setProfileCityData(p.id, detectedCity.cityId, detectedCity.currency)
                                }
                            } else {
                                tenantDao.deleteTariffList()
                            }

                            callBack?.onPolygonDetect(city)
                        }
                    }
                    // Sent for every armed finished move that has a target, whether or not the
                    // zone check passed.
                    callBack?.onReverseRequest(LatLng(point.latitude, point.longitude))
                }
                // One-shot: the next reverse request needs the flag set again.
                isMovedWithReverse = false
            }
        }


    }

    /**
     * Returns the camera center, or (0.0, 0.0) before the map exists.
     */
    override fun getMarkerLocation(): LatLng {
        if (enableMapLog) Timber.d("$TAG getMarkerCoords")
        return map?.cameraPosition?.target?.let { LatLng(it.latitude, it.longitude) } ?: LatLng(0.0, 0.0)
    }

    /**
     * Draws the assigned car and, depending on the anchor, fits the camera to address A plus the
     * car, or to all stops plus the car. A null car removes the marker.
     */
    override fun showCarInOrder(car: Car?) {
        if (enableMapLog) Timber.d("$TAG showCarInOrder carBusyMark: $carBusyMark, car: $car")

        //Если машина уже назначена - всегда показываем ее маркер
        carBusy = car
        if (car != null) {
            val carPoint: com.yandex.mapkit.geometry.Point = toPoint(car)

            // The placemark is created once and then only moved and restyled, so repeated updates
            // do not pile up markers.
            if (carBusyMark == null) {
                carBusyMark = busyCarCollection?.addPlacemark(carPoint)
            }

            val iconStyle = IconStyle()
            // The centered anchor with ROTATE lets direction turn the icon to the car's bearing.
            // Shop orders keep direction 0, so the courier pin stays upright.
            iconStyle.anchor = PointF(0.5f, 0.5f)
            iconStyle.rotationType = RotationType.ROTATE
            carBusyMark?.setIcon(getCarIcon(1), iconStyle)
            carBusyMark?.geometry = carPoint
            carBusyMark?.direction = if (order.orderType == "SHOP") 0f else car.bearing

            if (anchor == MapTrackingBehaviour.ANCHOR_A_DRIVER) {
                animateCameraByMarkers(addressList.take(1), true)

            } else if (anchor == MapTrackingBehaviour.ANCHOR_DRIVER_ADDRESSES) {
                animateCameraByMarkers(withDriver = true)
            }

            //Если машины нет - удаляем ее маркер
        } else {
            clearBusyCarMarker()
        }
    }

    /**
     * Icon type 1 is a car, 2 a dock and 3 a boat. Shop orders always get the courier pin. When
     * AppParams.isZavolga is true, every non-shop type gets the boat image. Example: type 2,
     * non-shop, flag false gives R.drawable.dock.
     */
    private fun getCarIcon(iconType: Int = 1): ImageProvider {
        // Тип 1 - машины
        // Тип 2 - причалы
        // Тип 3 - лодки
        val image = if (order.orderType == "SHOP") {
            // requireActivity throws when the fragment is detached, and the !! throws if the
            // drawable cannot be loaded.
            val dr = ContextCompat.getDrawable(requireActivity(), R.drawable.pin_courier)!!
            ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
        } else {
            val carDrawableResId = if (iconType == 3 || AppParams.isZavolga) {
                R.mipmap.boat
            } else {
                if (iconType == 2) R.drawable.dock else R.drawable.car
            }
            val dr = ContextCompat.getDrawable(requireActivity(), carDrawableResId)!!
            ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
        }
        return image
    }

    /**
     * Centers on the assigned car at zoom 17.5 with azimuth and tilt 0, and does nothing when
     * there is no car marker.
     */
    private fun moveCameraToAssignedCar() {
        if (enableMapLog) Timber.d("$TAG moveCameraToAssignedCar: $carBusyMark")
        carBusyMark?.let {
            val carPosition = CameraPosition(it.geometry, 17.5f, 0f, 0F)
            isCameraMovesNow = true
            map?.move(carPosition, Animation(Animation.Type.SMOOTH, 1F)) {
                isCameraMovesNow = false
            }
        }
    }

    override fun onUpdateTenantCity() {
        if (enableMapLog) Timber.d("$TAG onUpdateTenantCity")
        // Rebuilt so that later city lookups see an updated tenant city list.
        detectCity = DetectCity(tenantDao.getCityList() ?: listOf())
    }

    /**
     * Addresses with no location are ignored. moveCameraToPoint uses only the location and zoom
     * 17.5, so the three flags do not change the move. Exceptions are printed and swallowed.
     */
    override fun moveToAddress(address: Address, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean) {
        if (enableMapLog) Timber.d("$TAG moveToAddress")
        if (address.isAddressEmpty()) return
        try {
            moveCameraToPoint(address.location, withReverse, withAnimation, withOffset, 17.5f)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Splits the objects by runtime type into boats, cars and docks; any other type is dropped.
     * All three snapshots are replaced and all three layers redrawn, so an empty input clears
     * every one of them.
     */
    override fun showMapObjects(objectList: List<OnMapAttachable>) {
        val boatList = mutableListOf<Boat>()
        val carList = mutableListOf<Car>()
        val dockList = mutableListOf<Dock>()
        objectList.forEach {
            if (it is Boat) {
                boatList.add(it)
            } else if (it is Car) {
                carList.add(it)
            } else if (it is Dock) {
                dockList.add(it)
            }
        }
        this.boatList = boatList.toMutableList()
        this.dockList = dockList.toMutableList()
        this.freeCarList = carList.toMutableList()
        redrawBoatList()
        redrawCarsList()
        redrawDockList()
    }

    /**
     * Each boat gets userData "BOAT_<id>" and a tap listener, which onMapObjectTap turns into
     * onBoatClicked.
     */
    private fun redrawBoatList() {
        if (enableMapLog) Timber.d("$TAG redrawBoatList size: '${boatList.size}'")
        clearBoatMarkers()
        this.boatList.forEach {
            boatCollection?.addPlacemark(toPoint(it.location))?.let { mark ->
                val iconStyle = IconStyle()
                iconStyle.anchor = PointF(0.5f, 0.5f)
                iconStyle.rotationType = RotationType.ROTATE
                mark.userData = "BOAT_${it.id}"
                mark.setIcon(getCarIcon(3), iconStyle)
                mark.addTapListener(this)
                mark.direction = 0f
                boatObjectList.add(mark)
            }
        }
    }

    /**
     * Free cars get no tap listener and are turned to their bearing.
     */
    private fun redrawCarsList() {
        if (enableMapLog) Timber.d("$TAG redrawCarsList size: '${freeCarList.size}'")
        clearFreeCarMarkers()
        this.freeCarList.forEach {
            carsCollection?.addPlacemark(toPoint(it.location))?.let { mark ->
                val iconStyle = IconStyle()
                iconStyle.anchor = PointF(0.5f, 0.5f)
                iconStyle.rotationType = RotationType.ROTATE
                mark.setIcon(getCarIcon(1), iconStyle)
                mark.direction = it.bearing
                carsObjectList.add(mark)
            }
        }
    }

    /**
     * Docks use NO_ROTATION, so the dock icon stays upright even when the map's azimuth changes.
     */
    private fun redrawDockList() {
        if (enableMapLog) Timber.d("$TAG redrawDockList size: '${dockList.size}'")
        clearDockMarkers()
        this.dockList.forEach {
            dockCollection?.addPlacemark(toPoint(it.location))?.let { mark ->
                val iconStyle = IconStyle()
                iconStyle.anchor = PointF(0.5f, 0.5f)
                iconStyle.rotationType = RotationType.NO_ROTATION
                mark.userData = "DOCK_${it.id}"
                mark.setIcon(getCarIcon(2), iconStyle)
                mark.addTapListener(this)
                mark.direction = 0f
                docksObjectList.add(mark)
            }
        }
    }

    /**
     * The durations are in seconds, and after sorting the first one is the nearest car. Example:
     * [400, 45] sorts to [45, 400]; 45 seconds gives 0 minutes, which is clamped to 1.
     */
    override fun showCarsDuration(durationList: List<Int>) {
        if (enableMapLog) Timber.d("$TAG showCarsDuration size: '${durationList.size}'")
        val list = durationList.sorted()
        //Если машина еще не назначена, рисуем маркер времени до ближайшей машины и свободные машины
        this.activity?.let { activity ->
            if (order.status != "car_assigned") {
                // Clears the point pins before redrawing free cars and the start pin.
                // addressObjectList is not cleared here.
                pointListCollection?.clear()
                redrawCarsList()

                val iconStyle = IconStyle()
                iconStyle.anchor = PointF(0.5f, 1.0f)
                if (list.isNotEmpty()) {
                    var timeToPoint = TimeUnit.SECONDS.toMinutes(list[0].toLong()).toInt()
                    if (timeToPoint < 1) timeToPoint = 1
                    nearestDuration = timeToPoint
                    // With a single stop, the time goes to the callback instead of being drawn as
                    // a pin.
                    if (addressList.size == 1) {
                        callBack?.onReceiveDurations(timeToPoint)
                    } else {
                        val pinDrawable = if (order.orderType == "SHOP") {
                            val dr = getDrawableCompat(activity, R.drawable.pin_restaurant)!!
                            ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                        } else {
                            ImageProvider.fromBitmap(PointUtils.drawTextToBitmap(activity, R.drawable.pointer_empty, timeToPoint.toString(), true))
                        }

                        // Null or unparseable coordinates become 0.0, the same as in toPoint.
                        val lat = addressList[0].lat?.toDoubleOrNull() ?: 0.0
                        val lon = addressList[0].lon?.toDoubleOrNull() ?: 0.0
                        com.yandex.mapkit.geometry.Point(lat, lon).let {
                            pointListCollection?.addPlacemark(it)?.let { mark ->
                                mark.setIcon(pinDrawable, iconStyle)
                                addressObjectList.add(mark)
                            }

                        }
                    }

                } else {
                    // No free cars: the stored time is reset. With two or more stops, a plain
                    // pointer is drawn at the start; with one stop, the host is asked to update
                    // its marker state.
                    nearestDuration = 0
                    if (addressList.size > 1) {
                        val lat = addressList[0].lat?.toDoubleOrNull() ?: 0.0
                        val lon = addressList[0].lon?.toDoubleOrNull() ?: 0.0
                        com.yandex.mapkit.geometry.Point(lat, lon).let {
                            pointListCollection?.addPlacemark(it)?.let { mark ->
                                val pinDrawable = if (order.orderType == "SHOP") {
                                    val dr = getDrawableCompat(activity, R.drawable.pin_restaurant)!!
                                    ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                                } else {
                                    val dr = getDrawableCompat(activity, R.drawable.pointer)!!
                                    ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                                }
                                mark.setIcon(pinDrawable, iconStyle)
                                addressObjectList.add(mark)
                            }
                        }
                    } else callBack?.setMarkerState(Pair(true, Pair(true, "A")))
                }
            }

            // Stops from index 1 are drawn on every call except in the assigned-car view, labelled
            // with their index. Unparseable coordinates become 0.0.
            var point: com.yandex.mapkit.geometry.Point?
            addressList.forEachIndexed { index, addressPoint ->
                if (index != 0 && order.status != "car_assigned") {
                    point = com.yandex.mapkit.geometry.Point(addressPoint.lat?.toDoubleOrNull() ?: 0.0, addressPoint.lon?.toDoubleOrNull() ?: 0.0)
                    pointListCollection?.addPlacemark(point!!)?.let { mark ->
                        val pinDrawable = if (order.orderType == "SHOP") {
                            val dr = getDrawableCompat(activity, R.drawable.pin_destination)!!
                            ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                        } else {
                            ImageProvider.fromBitmap(PointUtils.drawTextToBitmap(requireContext(), R.drawable.point_stop, index.toString(), false))
                        }
                        mark.setIcon(pinDrawable)
                        addressObjectList.add(mark)
                    }
                }

            }
        }

    }

    /**
     * With changeAnchor and at least one stop, the anchor is recomputed and the camera follows it,
     * and the location is only stored. Otherwise the camera centers on the location at zoom 17.5.
     */
    override fun showCurrentLocation(location: LatLng, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean, changeAnchor: Boolean) {
        if (enableMapLog) Timber.d("$TAG showCurrentLocation: $location, withReverse: $withReverse, withOffset: $withOffset")
        currentlocation = location
        if (withReverse) isMovedWithReverse = true

        if (changeAnchor && addressList.isNotEmpty()) {
            updateTrackingAnchor()
            if (anchor == MapTrackingBehaviour.ANCHOR_A) {
                moveToAddress(addressList[0], withReverse, withAnimation, withOffset)
            } else if (anchor == MapTrackingBehaviour.ANCHOR_A_DRIVER) {
                animateCameraByMarkers(addressList.take(1), true)
            } else if (anchor == MapTrackingBehaviour.ANCHOR_DRIVER_ADDRESSES) {
                animateCameraByMarkers(withDriver = true)
            }
        } else {
            val c = CameraPosition(com.yandex.mapkit.geometry.Point(location.latitude, location.longitude), 17.5f, 0F, 0F)
            // Without animation, a LINEAR move with duration 0 jumps at once.
            val animation: Animation = if (withAnimation) {
                Animation(Animation.Type.SMOOTH, 0.7f)
            } else {
                Animation(Animation.Type.LINEAR, 0f)
            }
            isCameraMovesNow = true
            // The reverse request is sent in the completion callback, and only if the flag is
            // still set at that point.
            map?.move(c, animation) {
                if (isMovedWithReverse) callBack?.onReverseRequest(location)
                isCameraMovesNow = false
            }
        }
    }

    /**
     * A route needs a non-empty coordinate list and at least two stops; otherwise any drawn route
     * is cleared. Each call replaces the previous polyline.
     */
    override fun showRoute(coordinates: List<LatLng>?) {
        if (enableMapLog) Timber.d("$TAG showRoute: ${coordinates?.size}, addresses: ${addressList.size}")
        if (coordinates == null || coordinates.isEmpty() || addressList.size <= 1) {
            clearRoute()
            return
        }

        routeListCollection?.let { collection ->
            collection.clear()
            val polylineBuilder = PolylineBuilder()
            coordinates.forEach { latLng ->
                polylineBuilder.append(com.yandex.mapkit.geometry.Point(latLng.latitude, latLng.longitude))
            }

            // The polyline gets the accent color resolved in onCreateView, and is kept for camera
            // fitting.
            polylineBuilder.build()?.let { polyline ->
                collection.addPolyline(polyline).let { polylineObj ->
                    polylineObj.strokeColor = accentColor
                    routeObject = polylineObj
                }
            }
        }

    }

    /**
     * Only an active, non-draft order gets a tracking mode: "new" gives A, "car_assigned" and
     * "car_at_place" give A plus driver, "executing" gives driver plus all stops. Any other case
     * gives OFF. The result is always stored and reported.
     */
    override fun updateTrackingAnchor() {
        if (enableMapLog) Timber.d("$TAG updateTrackingBehaviour from current $anchor, isActiveState: $isActiveState, status: ${order.status}")
        val behaviour = if (isActiveState && order.status != "temp") {
            when (order.status) {
                "new" -> {
                    MapTrackingBehaviour.ANCHOR_A
                }
                "car_assigned" -> {
                    MapTrackingBehaviour.ANCHOR_A_DRIVER
                }
                "car_at_place" -> {
                    MapTrackingBehaviour.ANCHOR_A_DRIVER
                }
                "executing" -> {
                    MapTrackingBehaviour.ANCHOR_DRIVER_ADDRESSES
                }
                else -> {
                    MapTrackingBehaviour.ANCHOR_OFF
                }
            }
        } else {
            MapTrackingBehaviour.ANCHOR_OFF
        }
        anchor = behaviour
        callBack?.onAnchorUpdated(behaviour)
    }

    /**
     * Redraws all stop pins from addressList. It needs both map and activity, and it clears old
     * pins, the route and the ripple first.
     */
    override fun onUpdatePoints(withRipple: Boolean) {
        map ?: return
        activity ?: return

        if (enableMapLog) Timber.d("$TAG onUpdatePoints, addressList: ${addressList.size}, status: ${order.status}, isActiveState: $isActiveState")
        // Recreates the collections if onMapReady has not set them up yet.
        if (pointListCollection == null) initMapCollections()
        clearPointsMarkers()
        clearRoute()
        stopRippleAnimation()
        pointListCollection?.clear()

        // No pins when the list is empty, or when a single stop belongs to a passive draft.
        // Example: one stop, "temp", passive gives no pins; one stop with status "new" draws one.
        if ((addressList.size <= 1) && (addressList.size < 1 || (order.status == "temp" && !isActiveState))) {
            if (addressList.size == 1 && order.status == "temp") {
                val address = addressList[0]
                // Only an AUTOCOMPLETE stop moves the camera; other use types are only logged.
                if (address.useType == "AUTOCOMPLETE") {
                    val c = CameraPosition(toPoint(address), 17.5f, 0F, 0F)
                    isCameraMovesNow = true
                    map?.move(c, Animation(Animation.Type.SMOOTH, 1F)) {
                        isCameraMovesNow = false
                    }
                } else {
                    Timber.w("Address use type is ${address.useType}")
                }
            }

        } else {

            var point: com.yandex.mapkit.geometry.Point?
            addressList.forEachIndexed { index, addressPoint ->
                try {
                    point = toPoint(addressPoint)
                    // A new order anchored at A centers on the start at zoom 16.5, keeping the
                    // current azimuth and tilt.
                    if (index == 0 && order.status == "new" && anchor == MapTrackingBehaviour.ANCHOR_A) {
                        isCameraMovesNow = true
                        map?.move(CameraPosition(point!!, 16.5f, map?.cameraPosition?.azimuth!!, map?.cameraPosition?.tilt!!),
                            Animation(Animation.Type.SMOOTH, 1f)) {
                            isCameraMovesNow = false
                        }
                        // showRipples clears pointListCollection, so it has to run before this
                        // stop's pin is added.
                        if (withRipple) showRipples(addressPoint.location)
                    }
                    pointListCollection?.addPlacemark(point!!)?.let { mark ->

                        val pinDrawable = if (index == 0 && ((order.status == "temp" && nearestDuration > 0) || order.status == "car_assigned")) {
                            val time = if (nearestDuration < 1) 1 else nearestDuration
                            if (order.orderType == "SHOP") {
                                val dr = getDrawableCompat(activity!!, R.drawable.pin_restaurant)!!
                                ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                            } else {
                                ImageProvider.fromBitmap(PointUtils.drawTextToBitmap(activity!!, R.drawable.pointer_empty, time.toString(), true))
                            }

                        } else if (index == 0) {
                            if (order.orderType == "SHOP") {
                                val dr = getDrawableCompat(activity!!, R.drawable.pin_restaurant)!!
                                ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                            } else {
                                val dr = getDrawableCompat(activity!!, R.drawable.pointer)!!
                                ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                            }
                        } else {
                            if (order.orderType == "SHOP") {
                                val dr = getDrawableCompat(activity!!, R.drawable.pin_destination)!!
                                ImageProvider.fromBitmap(PointUtils.drawableToBitmap(dr))
                            } else {
                                ImageProvider.fromBitmap(PointUtils.drawTextToBitmap(activity!!, R.drawable.point_stop, index.toString(), false))
                            }
                        }
                        val iconStyle = IconStyle()
                        iconStyle.anchor = PointF(0.5f, 1.0f)
                        mark.setIcon(pinDrawable, iconStyle)
                        addressObjectList.add(mark)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }
        // Fits the camera to all stops plus driver and route for a multi-stop draft or while
        // tracking an executing order.
        if (addressList.size > 1 && order.status == "temp" || anchor == MapTrackingBehaviour.ANCHOR_DRIVER_ADDRESSES) animateCameraByMarkers(withDriver = true)
    }

    override fun animateCameraByAddressList() {
        animateCameraByMarkers()
    }

    /**
     * Builds the union of each stop's bounds, adds the car marker when withDriver is true, and
     * always adds the route if one exists. The zoom is then lowered by 0.8 so the objects are not
     * at the screen edge.
     */
    private fun animateCameraByMarkers(addressList: List<Address> = this.addressList, withDriver: Boolean = false) {
        if (enableMapLog) Timber.d("$TAG animateCameraByAddressList")
        var boundingBox: BoundingBox? = null
        addressList.forEach { addressPoint ->
            val bounds = BoundingBoxHelper.getBounds(toPoint(addressPoint))
            boundingBox = if (boundingBox == null) {
                BoundingBoxHelper.getBounds(bounds)
            } else {
                BoundingBoxHelper.getBounds(boundingBox, bounds)
            }
        }
        carBusyMark?.let {
            if (withDriver) boundingBox = BoundingBoxHelper.getBounds(boundingBox, BoundingBoxHelper.getBounds(it.geometry))
        }
        routeObject?.let {
            boundingBox = BoundingBoxHelper.getBounds(boundingBox, BoundingBoxHelper.getBounds(it.geometry))
        }

        boundingBox?.let {
            map?.let { m ->
                val position = m.cameraPosition(it) ?: return
                val finalPosition = CameraPosition(position.target, position.zoom - 0.8F, position.azimuth, position.tilt)
                isCameraMovesNow = true
                m.move(finalPosition, Animation(Animation.Type.SMOOTH, 1F)) {
                    isCameraMovesNow = false
                }
            }
        }
    }

    /**
     * Redraws delivery-zone polygons from scratch and adds provider markers. Markers arrive
     * asynchronously through Glide, and this method does not remove markers from earlier calls.
     */
    override fun drawProviderAddress(
        provider: Provider,
        addressList: List<ProviderAddress>,
        deliveryType: String,
        shouldHandleDeliveryForMarkerDrawing: Boolean
    ) {

        if (providerAddressPolygonList.isNotEmpty()) {
            providerAddressPolygonList.forEach { polygon ->
                shopAddressPolygonCollection?.remove(polygon)
            }
            providerAddressPolygonList.clear()
        }

        addressList.forEach { providerAddress ->

            val toStringAddressToDeliveryType = CollectionHelper.convertStringToList(providerAddress.deliveryType)

            // True whenever "delivery" is among the address's receive types, even if other types
            // are present too.
            val containOnlyDelivery = toStringAddressToDeliveryType.contains("delivery")
            // Polygons are drawn when no type filter is given, or when the filter is "delivery"
            // and the address supports it.
            if (deliveryType.isEmpty()
                || (deliveryType == "delivery" && containOnlyDelivery)
            ) {
                if (providerAddress.polygons.isNotEmpty()) {
                    providerAddress.polygons.forEach { providerAddressPolygon ->
                        //ProviderAddressPolygon has GeoJSON coordinates (lon, lat)
                        val coordinates = mutableListOf<com.yandex.mapkit.geometry.Point>()
                        // Each entry is a [lon, lat] pair that is swapped into Point(lat, lon).
                        // Example: [30.0, 50.0] becomes Point(50.0, 30.0). A malformed string
                        // throws JSONException out of this method.
                        val array = JSONArray(providerAddressPolygon.polygon)
                        if (array.length() > 0) {
                            (0 until array.length()).forEach { i ->
                                val a = array.getJSONArray(i)
                                coordinates.add(com.yandex.mapkit.geometry.Point(a.getDouble(1), a.getDouble(0)))
                            }
                        }

                        // Built with no inner rings, so zones have no holes.
                        shopAddressPolygonCollection?.addPolygon(Polygon(LinearRing(coordinates), arrayListOf()))?.let { placemark ->
                            providerAddressPolygonList.add(placemark)
                            stylePolygon(placemark)
                        }
                    }
                } else {
                    Timber.w(providerAddress.label + " has no polygon")
                }
            }

            // With the filter flag on: for "delivery", only addresses with more than one receive
            // type get a marker; for other types, addresses listing that type get one. With the
            // flag off, every address gets a marker.
            if (shouldHandleDeliveryForMarkerDrawing) {
                if (deliveryType == "delivery") {
                    if (toStringAddressToDeliveryType.size > 1) {
                        drawProviderAddressMarker(providerAddress, provider.logo)
                    } else {
                        Timber.w("Address " + providerAddress.label + " has only delivery, dont draw marker")
                    }
                } else {
                    if (toStringAddressToDeliveryType.contains(deliveryType)) {
                        drawProviderAddressMarker(providerAddress, provider.logo)
                    }
                }
            } else {
                drawProviderAddressMarker(providerAddress, provider.logo)
            }
        }
    }

    /**
     * Removes previous provider markers, then draws the filtered ones. The marker whose addressId
     * matches is flagged as selected.
     */
    override fun clearAndPrepareProviderMarkerList(
        provider: Provider,
        addressList: List<ProviderAddress>,
        addressId: String,
        showingReceiveTypeAddresses: List<String>?
    ) {
        if (providerAddressList.isNotEmpty()) {
            providerAddressList.forEach { placemark ->
                shopAddressCollection?.remove(placemark)
            }
            providerAddressList.clear()
        }
        val needReceiveTypes = listOf("delivery")

        addressList.forEach { providerAddress ->

            val toStringAddressToDeliveryType = CollectionHelper.convertStringToList(providerAddress.deliveryType)

            if (showingReceiveTypeAddresses != null) {
                // Addresses that offer only delivery are skipped in every branch. When the list
                // shown is exactly ["delivery"], all other addresses are drawn. For any other
                // list, an address is drawn only if its types overlap that list. With a null list,
                // all non-delivery-only addresses are drawn.
                if (showingReceiveTypeAddresses.size == 1 && showingReceiveTypeAddresses == needReceiveTypes) {
                    if (toStringAddressToDeliveryType.size == 1 && toStringAddressToDeliveryType.any { showingReceiveTypeAddresses.contains(it) }) {
                        return@forEach
                    } else {
                        drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
                    }
                } else {
                    if (toStringAddressToDeliveryType.size == 1 && toStringAddressToDeliveryType == needReceiveTypes) {
                        return@forEach
                    } else {
                        if (toStringAddressToDeliveryType.any { showingReceiveTypeAddresses.contains(it) }) {
                            drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
                        } else {
                            Timber.w("Dont draw ${providerAddress.label} marker1")
                        }
                    }
                }
            } else {
                if (toStringAddressToDeliveryType.size == 1 && toStringAddressToDeliveryType.contains(needReceiveTypes[0])) {
                    Timber.w("Dont draw ${providerAddress.label} marker2")
                    return@forEach
                } else {
                    drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
                }
            }


        }
    }

    /**
     * Needs a profile. If the address lies in another known city, the profile city and currency
     * are switched and the host is told. The same city changes nothing. No city deletes tariffs
     * and reports null.
     */
    override fun checkIfAddressContainCurrentCity(address: com.braderel.pro.data.model.base.Point) {
        profile?.also {
            val resultCity = detectCity?.getCity(address.location)
            if (resultCity != null) {
                if (resultCity.cityId != it.cityId) {

                    resultCity.let { city ->
                        it.cityId = city.cityId
                        it.balanceCurrency = city.currency
                        profileDao.setProfileCityData(it.id, city.cityId, city.currency)
                    }

                    callBack?.onPolygonDetect(resultCity)

                }
            } else {
                tenantDao.deleteTariffList()
                callBack?.onPolygonDetect(resultCity)
            }
        }
    }

    /**
     * Turns a loaded provider logo into a sized marker and adds it to the shop layer, tagged with
     * userData "PROVIDER_ID_<providerId>".
     */
    private inner class DrawProviderAddressMarkerTarget(val isSelected: Boolean, val fragmentYMap: FragmentYMap, val providerAddress: ProviderAddress) :
        SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Size rule: 35 dp by default, 60 dp with banner text, and 84 dp with both banner text
            // and a banner image. An image without text stays at 35 dp.
            var markerSize = getDp(35)

            if (providerAddress.mobileAutobannerText.isNotEmpty()) {
                markerSize = getDp(60)
                if (providerAddress.mobileAutobannerImage.isNotEmpty()) {
                    markerSize = getDp(84)
                }
            }
            val marker = PointUtils.resizeBitmapToWidth(PointUtils.drawProviderMarker(resource, markerSize, providerAddress.mobileAutobannerImage), markerSize)

            val markerImage = ImageProvider.fromBitmap(marker)

            val iconStyle = IconStyle()
            iconStyle.anchor = PointF(0.5f, 1.0f)

            shopAddressCollection?.addPlacemark(
                com.yandex.mapkit.geometry.Point(providerAddress.latitude, providerAddress.longitude),
                markerImage,
                iconStyle
            )?.also {
                it.userData = "PROVIDER_ID_" + providerAddress.providerId
                providerAddressList.add(it)
            }
        }
    }

    /**
     * Glide is bound to this fragment's lifecycle, and the marker appears only once the logo has
     * loaded.
     */
    private fun drawProviderAddressMarker(providerAddress: ProviderAddress, providerLogo: String?, isSelected: Boolean = false) {
        GlideApp.with(this).asBitmap().load(providerLogo).into(
            DrawProviderAddressMarkerTarget(isSelected, this, providerAddress)
        )
    }

    /**
     * Builds a rounded label with a triangle pointer beneath it and renders the view to a bitmap
     * placemark in the warning layer. Style 1 uses accent colors and any other style uses content
     * colors.
     */
    override fun drawMarkerForm(location: LatLng, text: String, style: Int) {
        val viewGroup = FrameLayout(requireContext())
        val linearLayout = LinearLayout(requireContext())
        linearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL

        val arrowView = TriangleView(requireActivity())
        val labelView = TextView(requireActivity())
        labelView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        labelView.text = text
        val paddingDp = getDp(8)
        labelView.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = getDp(6).toFloat()
        if (style == 1) {
            shape.setColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
            labelView.setTextColor(requireActivity().getColorFromAttr(R.attr.accent_text))
            arrowView.setTriangleColor(requireActivity().getColorFromAttr(R.attr.accent_bg))

        } else {
            shape.setColor(requireActivity().getColorFromAttr(R.attr.content_bg))
            labelView.setTextColor(requireActivity().getColorFromAttr(R.attr.content_text))
            arrowView.setTriangleColor(requireActivity().getColorFromAttr(R.attr.content_bg))
        }
        labelView.background = shape
        linearLayout.addView(labelView)
        linearLayout.addView(arrowView)

        // Safe to read because addView has already assigned default layout params.
        val params = arrowView.layoutParams
        params.height = getDp(12)
        params.width = getDp(20)
        arrowView.layoutParams = params

        viewGroup.addView(linearLayout)

        val markerImage = ImageProvider.fromBitmap(PointUtils.createDrawableFromView(requireContext(), viewGroup))

        val iconStyle = IconStyle()
        // Anchor y above 1.0 places the point below the bitmap, so style 0 bubbles float higher
        // above their location than style 1 bubbles.
        iconStyle.anchor = if (style == 1) {
            PointF(0.5f, 0.9f)
        } else {
            PointF(0.5f, 1.3f)
        }
        iconStyle.rotationType = RotationType.ROTATE

        markerCollection?.addPlacemark(
            com.yandex.mapkit.geometry.Point(location.latitude, location.longitude),
            markerImage,
            iconStyle
        )?.also {
            markerList.add(it)
        }
    }

    /**
     * Iterates over a copy, so removing from markerList inside the loop does not throw
     * ConcurrentModificationException.
     */
    override fun resetWarningMarkerList() {
        markerList.toMutableList().forEach { placemark ->
            markerList.remove(placemark)
            markerCollection?.remove(placemark)
        }
    }

    /**
     * Uses a 2-unit stroke in the fully opaque accent color and a fill at 40 percent alpha. A null
     * polygon is ignored.
     */
    private fun stylePolygon(polygon: PolygonMapObject?) {
        if (polygon != null) {
            polygon.strokeWidth = 2F
            val accentColor = requireActivity().getColorFromAttr(R.attr.accent_bg)
            polygon.strokeColor = UiUtils.getColorWithAlpha(accentColor, 1F)
            polygon.fillColor = UiUtils.getColorWithAlpha(accentColor, 0.4F)
        }
    }

    /**
     * Routes a tap by userData prefix. Example: "DOCK_7" splits into ["", "7"] and calls
     * onDockClicked("7"). Unknown or null userData does nothing. Returning true marks every tap as
     * handled.
     */
    override fun onMapObjectTap(mapObject: MapObject, point: com.yandex.mapkit.geometry.Point): Boolean {
        val userData = mapObject.userData.toString()
        if (userData.startsWith("PROVIDER_ID_")) {
            userData.split("PROVIDER_ID_").let {
                if (it.size > 1) callBack?.onProviderAddressClick(it[1])
            }
        } else if (userData.startsWith("BOAT_")) {
            userData.split("BOAT_").let {
                if (it.size > 1) callBack?.onBoatClicked(it[1])
            }
        } else if (userData.startsWith("DOCK_")) {
            userData.split("DOCK_").let {
                if (it.size > 1) callBack?.onDockClicked(it[1])
            }
        }
        return true
    }

    /**
     * Draws a 200 by 200 accent-colored circle into a view placemark at near-zero scale. It loops
     * an animation that grows the scale from 0.002 to 4 over 5.5 seconds while alpha drops from
     * 200 to 0. All point pins are cleared first.
     */
    private fun showRipples(latLng: LatLng) {
        if (enableMapLog) Timber.d("$TAG showRipples: $latLng")

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setSize(200, 200)
        shape.setColor(accentColor)
        shape.setStroke(0, 0)

        val bitmap = Bitmap.createBitmap(
            shape.intrinsicWidth,
            shape.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        shape.setBounds(0, 0, canvas.width, canvas.height)
        shape.draw(canvas)

        val view = AppCompatImageView(requireActivity())
        view.layoutParams = ViewGroup.LayoutParams(1, 1)

        view.setImageBitmap(bitmap)
        val vp = ViewProvider(view, false)
        val iconStyle = IconStyle()
        iconStyle.scale = 0.001f

        pointListCollection?.clear()
        pointListCollection?.addPlacemark(com.yandex.mapkit.geometry.Point(latLng.latitude, latLng.longitude), vp, iconStyle)?.let { mark ->
            val propertyValuesHolderRadius = PropertyValuesHolder.ofFloat("radius", 0.001f, 2.0f)
            val propertyValuesHolderTransparency = PropertyValuesHolder.ofInt("transparency", 200, 0)

            // Only one ripple runs at a time: any previous animator is cancelled before the new
            // one starts.
            valueAnimator?.cancel()

            try {
                valueAnimator = ValueAnimator().apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    setValues(propertyValuesHolderRadius, propertyValuesHolderTransparency)
                    duration = 5500
                    setEvaluator(FloatEvaluator())
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener {
                        val radius = it.getAnimatedValue("radius") as Float
                        val transparency = it.getAnimatedValue("transparency") as Int
                        view.drawable.alpha = transparency

                        // Re-renders the view after the alpha change so the placemark shows the
                        // new frame.
                        vp.snapshot()
                        try {
                            val pulseStyle = IconStyle()
                            pulseStyle.scale = radius * 2
                            mark.setView(vp, pulseStyle)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes the minimum and maximum latitude and longitude, so the box runs from (min lat, min
     * lon) to (max lat, max lon). points[0] throws on an empty list.
     */
    private fun getBoundingBox(points: List<com.yandex.mapkit.geometry.Point>): BoundingBox {
        var left: Double = points[0].latitude
        var right: Double = points[0].latitude
        var top: Double = points[0].longitude
        var bottom: Double = points[0].longitude
        for (point in points) {
            left = Math.min(left, point.latitude)
            right = Math.max(right, point.latitude)
            top = Math.min(top, point.longitude)
            bottom = Math.max(bottom, point.longitude)
        }
        return BoundingBox(com.yandex.mapkit.geometry.Point(left, top), com.yandex.mapkit.geometry.Point(right, bottom))
    }

    /**
     * Only latLng and zoom are used: the move is always a smooth one-second animation with azimuth
     * and tilt 0, and it never requests reverse geocoding.
     */
    override fun moveCameraToPoint(latLng: LatLng, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean, zoom: Float) {
        if (enableMapLog) Timber.d("$TAG moveCameraToPoint")
        val c = CameraPosition(
            com.yandex.mapkit.geometry.Point(latLng.latitude, latLng.longitude),
            zoom, 0f, 0F
        )
        isCameraMovesNow = true
        map?.move(c, Animation(Animation.Type.SMOOTH, 1F)) {
            isCameraMovesNow = false
        }
    }

    /**
     * Setting the reference to null makes the next showCarInOrder create a fresh placemark.
     */
    private fun clearBusyCarMarker() {
        if (enableMapLog) Timber.d("$TAG clearBusyCarMarker busyCarCollection: $busyCarCollection, carBusy: $carBusy")
        carBusyMark = null
        busyCarCollection?.clear()
    }

    private fun clearFreeCarMarkers() {
        if (enableMapLog) Timber.d("$TAG clearingFreeCarMarkers...")
        carsCollection?.clear()
        carsObjectList.clear()
    }

    private fun clearBoatMarkers() {
        if (enableMapLog) Timber.d("$TAG clearingBoatMarkers...")
        boatCollection?.clear()
        boatObjectList.clear()
    }

    private fun clearDockMarkers() {
        if (enableMapLog) Timber.d("$TAG clearingDockMarkers...")
        dockCollection?.clear()
        docksObjectList.clear()
    }

    /**
     * Removes stop pins and any ripple, since both live in pointListCollection.
     */
    override fun clearPointsMarkers() {
        if (enableMapLog) Timber.d("$TAG clearingPointsMarkers...")
        pointListCollection?.clear()
        addressObjectList.clear()
    }

    /**
     * Once routeObject is null, later camera fits stop including the route.
     */
    private fun clearRoute() {
        if (enableMapLog) Timber.d("$TAG clearRoute")
        routeListCollection?.clear()
        routeObject = null
    }

    /**
     * Cancel errors are reported through ErrorUtils as well as printed.
     */
    private fun stopRippleAnimation() {
        if (enableMapLog) Timber.d("$TAG stoppingRippleAnimation..")
        try {
            valueAnimator?.cancel()
        } catch (e: Exception) {
            ErrorUtils.reportException(e)
            e.printStackTrace()
        }
    }

    /**
     * Turns tilt, zoom, rotate and scroll gestures on or off together.
     */
    override fun setGesturesEnabled(enabled: Boolean) {
        map?.isTiltGesturesEnabled = enabled
        map?.isZoomGesturesEnabled = enabled
        map?.isRotateGesturesEnabled = enabled
        map?.isScrollGesturesEnabled = enabled
    }

    override fun setMovedWithReverse(enabled: Boolean) {
        isMovedWithReverse = enabled
    }

    override fun setAutoEnableReverseFlag(enabled: Boolean) {
        autoEnableMovedWithReverseFlag = enabled
    }

    /**
     * Toggles the user-location layer and creates it on demand if permission was granted after
     * onMapReady. Without permission, nothing happens.
     */
    override fun setShowCurrentLocation(show: Boolean) {
        activity ?: return
        userLocationLayer?.let {
            it.isVisible = show
        } ?: kotlin.run {
            if (requireActivity().hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val mapKit = MapKitFactory.getInstance()
                userLocationLayer = mapKit.createUserLocationLayer((root.findViewById<MapView>(R.id.map_view)).mapWindow)
                userLocationLayer?.isVisible = show
            }
        }
    }

    /**
     * Keeps its own copy, so later changes to the caller's list do not reach this fragment.
     */
    override fun setAddressList(addressList: List<Address>) {
        this.addressList = addressList.toMutableList()
    }

    override fun setOrder(order: Order) {
        this.order = order
        // The anchor is derived from the order only while it is still null; later status changes
        // need updateTrackingAnchor.
        if (anchor == null) updateTrackingAnchor()
    }

    override fun setProfile(profile: Profile) {
        this.profile = profile
    }

    override fun setCarTime(time: Int) {
        nearestDuration = time
    }

    override fun setCurrentLocation(currentLocation: LatLng) {
        currentlocation = currentLocation
    }

    /**
     * With a positive offset, active mode focuses the area between the status bar and the screen
     * height minus the offset. Passive mode centers a focus point there. Example: 1080 by 1920
     * with offset 600 gives the point (540, 660). An offset of 0 or less keeps the earlier focus.
     */
    override fun setOffset(offset: Int) {
        mapOffset = offset
        val c = activity ?: return
        try {
            val screenSize = UiUtils.getScreenSize(c)
            val width = screenSize.width.toFloat()
            val height = screenSize.height.toFloat()
            if (offset > 0) {
                if (isActiveState) {
                    val setRect = ScreenRect(ScreenPoint(0f, UiUtils.getStatusBarHeight(c).toFloat()), ScreenPoint(width, height - offset))
                    root.findViewById<MapView>(R.id.map_view).setFocusRect(setRect)
                } else {
                    val setPoint = ScreenPoint(width / 2, (height - offset) / 2)
                    root.findViewById<MapView>(R.id.map_view).setFocusPoint(setPoint)
                }
            }
        } catch (e: Throwable) {
            // Ошибки при установке фокуса карты игнорируются
        }

    }

    /**
     * Forwards the lifecycle to MapKit and the MapView, and sets the map's locale to the device
     * language.
     */
    override fun onStart() {
        super.onStart()
        MapKitFactory.getInstance().onStart()
        root.findViewById<MapView>(R.id.map_view)?.onStart()
        I18nManagerFactory.setLocale(Locale.getDefault().language)
    }

    override fun onStop() {
        super.onStop()
        MapKitFactory.getInstance().onStop()
        root.findViewById<MapView>(R.id.map_view)?.onStop()
    }

    /**
     * Clears stop pins, stops the ripple and unregisters the camera listener, so no callbacks
     * reach a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pointListCollection?.clear()
        valueAnimator?.cancel()
        map?.removeCameraListener(this)
    }

    /**
     * Null or unparseable coordinate text becomes 0.0. Example: lat "abc" and lon "30.5" give
     * Point(0.0, 30.5).
     */
    private fun toPoint(point: com.braderel.pro.data.model.base.Point): com.yandex.mapkit.geometry.Point {
        val lat = point.lat?.toDoubleOrNull() ?: 0.0
        val lon = point.lon?.toDoubleOrNull() ?: 0.0
        return com.yandex.mapkit.geometry.Point(lat, lon)
    }

    private fun toPoint(latLng: LatLng): com.yandex.mapkit.geometry.Point{
        return com.yandex.mapkit.geometry.Point(latLng.latitude, latLng.longitude)
    }

    private fun toPoint(car: Car): com.yandex.mapkit.geometry.Point {
        return com.yandex.mapkit.geometry.Point(car.lat, car.lon)
    }

    companion object {
        /**
         * Creates the fragment through the constructor that sets the callback, offset and mode
         * flags.
         */
        fun newInstance(callBack: MapFragmentCallback, offset: Int, activeState: Boolean, allowOutsideZone: Boolean): FragmentYMap {
            return FragmentYMap(callBack, offset, activeState, allowOutsideZone)
        }

        /**
         * STATE_START is sent once from onMapReady. STATE_IDLE is sent after each finished move
         * while isMovedWithReverse is true.
         */
        const val STATE_START = 1
        const val STATE_IDLE = 2
    }
}
