/*
 * Hosts a Google map that shows the state of an order: address pins, an arrival-time pin, the
 * route line, the assigned car, free cars, boats and docks, provider-address logos with delivery
 * polygons, warning bubbles and a pulsing ripple. The map arrives asynchronously, so nearly every
 * drawing method returns early until onMapReady has stored googleMap. Callers feed data through
 * the setters (order, addresses, profile, car time, location) and then call drawing methods such
 * as onUpdatePoints, showCarsDuration or showRoute; results flow back through
 * MapFactory.MapFragmentCallback. When the camera stops after a move flagged for reverse lookup,
 * the fragment detects the tenant city, updates the stored profile and asks the callback for a
 * reverse request. The anchor field decides whether and how the camera follows the first point,
 * the driver and the addresses.
 */
package com.braderel.pro.ui.other.maps.google

import android.Manifest
import android.annotation.SuppressLint
import android.animation.FloatEvaluator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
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
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.Dock
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.storage.dao.ProfileDao
import com.braderel.pro.data.storage.dao.TenantDao
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour.ANCHOR_A
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour.ANCHOR_A_DRIVER
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour.ANCHOR_DRIVER_ADDRESSES
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour.ANCHOR_OFF
import com.braderel.pro.ui.other.maps.utils.PointUtils
import com.braderel.pro.ui.view.TriangleView
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DetectCity
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.MediaTools
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.polygon.PolygonUtils
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import org.json.JSONArray
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Acts as the MapController and also listens to clicks on its own markers and polygons. The empty
 * constructor is what the fragment framework calls; the secondary constructor only fills fields,
 * so an instance the system recreates through the empty constructor runs with the field defaults
 * and a null callBack.
 */
class FragmentGMap constructor(): SupportMapFragment(), MapController, OnMapReadyCallback,
    GoogleMap.OnPolygonClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Used as a prefix in the updateTrackingAnchor log line.
     */
    private var TAG = this::class.java.simpleName

    /**
     * Selects the base map in onMapReady: 2 gives hybrid, 4 and 5 give a custom tile overlay with
     * no base map, and any other value gives the normal map.
     */
    private var type = 1

    /**
     * When true, the next onCameraIdle runs city detection and onReverseRequest and then sets it
     * back to false. User gestures, withReverse arguments and setMovedWithReverse set it again.
     */
    private var isMovedWithReverse = true
    /**
     * Controls whether a user drag re-arms isMovedWithReverse when there is more than one address;
     * with zero or one address a drag always re-arms it.
     */
    private var autoEnableMovedWithReverseFlag = true

    var callBack: MapFactory.MapFragmentCallback?= null


    private var googleMap: GoogleMap?= null
    private var contentView: View?= null

    /**
     * Placeholder until setOrder is called; many branches compare order.status with "temp" to tell
     * a draft order from one that has been placed.
     */
    private var order = Order("temp")
    /**
     * Route addresses. Index 0 is drawn as the start pin with the arrival time, and the later
     * indices are drawn as numbered stops.
     */
    private var addressList = mutableListOf<Address>()

    /**
     * Minutes to the nearest car. Zero means none is known, and in a draft order that stops
     * onUpdatePoints from drawing the time pin.
     */
    private var nearestDuration = 0



    /**
     * The arrival-time pin. It is also added to points, so clearPointsMarkers removes it as well.
     */
    private var timeMarker: Marker?= null
    /**
     * Marker of the car assigned to the order. It is created or moved by showCarInOrder and
     * rebuilt at the end of onUpdatePoints.
     */
    private var carMarker: Marker?= null


    /**
     * City from the most recent detection in onMapReady or onCameraIdle.
     */
    private var city: City?= null
    private var detectCity: DetectCity? = null

    private var route: Polyline? = null
    /**
     * Ground overlay of the ripple, resized by valueAnimator on each frame; stopRippleAnimation
     * removes both.
     */
    private var circle: GroundOverlay?= null
    private var valueAnimator: ValueAnimator? = null
    private var profile: Profile? = null

    /**
     * Last known centre. If it is still null when the map becomes ready, onMapReady picks a
     * default.
     */
    private var currentlocation: LatLng? = null
    /**
     * Bottom padding in pixels applied to the map, which shifts the visible centre and the map
     * controls upward.
     */
    private var mapOffset: Int = 0

    /**
     * Live markers for each kind of object. The matching clear helper removes the markers from the
     * map and empties the list.
     */
    private val boats = mutableListOf<Marker>()
    private val cars = mutableListOf<Marker>()
    private val docks = mutableListOf<Marker>()
    /**
     * Address pins and the time pin. These positions are what the camera-fitting methods frame.
     */
    private val points = mutableListOf<Marker>()

    /**
     * Most recent objects from showMapObjects, kept so the redraw helpers can rebuild the markers
     * after clearing them.
     */
    private var dockList = mutableListOf<Dock>()
    private var boatList = mutableListOf<Boat>()
    private var freeCarList = mutableListOf<Car>()

    /**
     * Warning bubbles added by drawMarkerForm and removed by resetWarningMarkerList.
     */
    private val markerList = mutableListOf<Marker>()

    /**
     * Camera-follow mode. Null until first set; while it is null, setOrder calls
     * updateTrackingAnchor.
     */
    private var anchor: MapTrackingBehaviour? = null

    /**
     * Provider logo markers tagged "PROVIDER_ID_<id>". They are added one by one as Glide finishes
     * loading each logo.
     */
    val providerAddressList = mutableListOf<Marker>()
    private val providerAddressPolygonList = mutableListOf<Polygon>()

    /**
     * Assigned in showRoute before its first use.
     */
    private lateinit var routeOptions: PolylineOptions

    /**
     * Resolved lazily through Koin on first access, which happens in onCreate.
     */
    private val tenantDao: TenantDao by inject()
    private val profileDao: ProfileDao by inject()
    private val preferencesHelper: PreferencesHelper by inject()

    /**
     * When false, updateTrackingAnchor always yields ANCHOR_OFF and onMapReady centres the map on
     * the current location.
     */
    private var isActiveState = false
    /**
     * When true, onCameraIdle skips the city and profile update for a centre outside every tenant
     * city, instead of clearing tariffs.
     */
    private var allowOutsideZone = false



    companion object {
        fun newInstance(callBack: MapFactory.MapFragmentCallback, type: Int, offset: Int, activeState: Boolean, allowOutsideZone: Boolean): FragmentGMap =
            FragmentGMap(callBack, type, offset, activeState, allowOutsideZone)
        /**
         * Touch and camera states passed to onMapChangedState: START while moving or touched, IDLE
         * once a reverse-flagged move settles.
         */
        const val STATE_START = 1
        const val STATE_IDLE = 2
    }

    constructor(
        callBack: MapFactory.MapFragmentCallback,
        type: Int,
        offset: Int,
        activeState: Boolean,
        allowOutsideZone: Boolean

    ): this(){
        // An active order starts with ANCHOR_A. Because the anchor is then non-null, the first
        // setOrder keeps it instead of recomputing it.
        this.isActiveState = activeState
        this.allowOutsideZone = allowOutsideZone
        this.callBack = callBack
        this.mapOffset = offset
        this.type = type
        if (activeState){
            anchor = ANCHOR_A
        }
    }

    /**
     * Builds the city detector from the tenant city list, using an empty list when there is none,
     * and loads the profile. Both are synchronous DAO reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        detectCity = DetectCity(tenantDao.getCityList() ?: emptyList())

        profile = profileDao.getProfile()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requests the map before the view exists; onMapReady runs later and sets googleMap.
        getMapAsync(this@FragmentGMap)

        // Captured by the closure below so that repeated reports of the same touch state reach the
        // callback only once.
        var motionState = STATE_START

        contentView =
        super.onCreateView(inflater, container, savedInstanceState)

        // передаём смену состояния касания карты в callBack
        val motionCallback = object : TouchableWrapper.MotionCallback {
            override fun onAction(state: Int) {
                if (motionState != state) {
                    motionState = state
                    callBack?.onMapChangedState(state)
                }
            }
        }

        // Wraps the map view so touches can be reported. setGesturesEnabled later finds this
        // wrapper as the parent of contentView.
        val p = TouchableWrapper(requireActivity(), motionCallback)
        p.addView(contentView)
        return p
    }


    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        callBack?.onMapReady()
        callBack?.onMapChangedState(STATE_START)

        googleMap?.apply {
            when (type) {
                4,
                5 -> {
                    // No base map is drawn for these types; only the tile overlay added below is
                    // shown.
                    mapType = GoogleMap.MAP_TYPE_NONE

                    val pTemplate = if (type == 4) "https://tile0.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1" else "https://a.tile.openstreetmap.org/{z}/{x}/{y}.png"

                    // тайлы из 2GIS или OSM
                    val tileProvider = MapFactory.CustomTileProvider(pTemplate)
                    // The negative zIndex keeps the tiles beneath every other overlay.
                    addTileOverlay(TileOverlayOptions().tileProvider( tileProvider ).zIndex(-500f))
                }

                2 ->
                    mapType = GoogleMap.MAP_TYPE_HYBRID

                else ->
                    mapType = GoogleMap.MAP_TYPE_NORMAL
            }


            setPadding(0, 0, 0, mapOffset)

            uiSettings.isZoomControlsEnabled = false

            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isRotateGesturesEnabled = false

            // The my-location layer is set off here only when a location permission is held;
            // setShowCurrentLocation turns it on or off later.
            if (requireActivity().hasSomePermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ,Manifest.permission.ACCESS_FINE_LOCATION)
            )
                isMyLocationEnabled = false

            // Idle events drive city detection, reverse requests and centre reporting in
            // onCameraIdle.
            setOnCameraIdleListener {
                onCameraIdle()
            }

            setOnCameraMoveStartedListener {

                // A user gesture turns camera following off. Example: with two addresses and the
                // auto flag false, a drag does not re-arm the reverse flag, so the idle that
                // follows skips the reverse request.
                when (it) {
                    //Если пользователь жест перемещает камеру
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> {
                        anchor = ANCHOR_OFF
                        callBack?.onAnchorUpdated(anchor!!)
                        if (addressList.size <= 1 || autoEnableMovedWithReverseFlag) {
                            isMovedWithReverse = true
                        }
                    }
                    else -> {
                    }
                }
                // Every kind of camera movement reports STATE_START, whatever its reason.
                callBack?.onMapChangedState(STATE_START)
            }

            setOnMarkerClickListener(this@FragmentGMap)
        }

        (profile ?: profileDao.getProfile()!!).let { profile ->
            if (currentlocation == null) {
                // This local shadows the city field within this branch only.
                var city: City? = null

                val defLat = preferencesHelper.getText("PREF_DEFAULT_LAT")

                // If the first screen is "shop", the profile's city is used. Otherwise, if no
                // default latitude is saved, the first tenant city is used. In the remaining case
                // city stays null and the saved latitude and longitude are used.
                if (preferencesHelper.getText("PREF_FIRST_SCREEN") == "shop") {

                    city = tenantDao.getCity(profile.cityId)

                } else if (defLat.isEmpty())
                    city = tenantDao.getFirstCity()

                // Priority order: the chosen city's coordinates, then the saved default
                // coordinates, then the fixed fallback pair.
                currentlocation = if (city != null) {
                    LatLng(city.lat, city.lon)
                } else if (defLat.isNotEmpty()) {
                    LatLng(defLat.toDouble(), preferencesHelper.getText("PREF_DEFAULT_LON").toDouble())
                } else
                    LatLng(55.7525246, 37.6230531)

            } else if (addressList.isNotEmpty()) {

                // When a location is already known and there are addresses, the city around that
                // location is written into the first address and into both the in-memory and
                // stored profile, then reported. This branch uses the city field.
                detectCity?.let { detect ->
                    city = detect.getCity(currentlocation!!)
                    if (city != null) {

                        addressList[0].setLocation(currentlocation!!)

                        profile.cityId = city!!.cityId
                        profile.balanceCurrency = city!!.currency

                        profileDao.setProfileCityData(profile.id, city!!.cityId, city!!.currency)

                        callBack?.onPolygonDetect(city)
                    }
                }
            }

            // When there is no active order, the map is centred at once, with no reverse lookup
            // and no animation.
            if (!isActiveState){
                currentlocation?.let {
                    showCurrentLocation(it,  withReverse = false,  withAnimation = false,  withOffset = true)
                }
            }

            // Only a draft order with more than one address redraws its points here. The Unit
            // branches just give the let block a value.
            if (order.status == "temp"){
                if (addressList.size > 1)
                    onUpdatePoints(false)
                else
                    Unit
            } else Unit
        }

    }

    //Перемещение зумма к водиле в активном заказе
    private fun moveCameraToAssignedCar() {
        // Zooms to 17.5 on the car. If there is no car marker, the elvis return leaves the camera
        // where it is.
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker?.position ?: return, 17.5f))
    }

    ///**
    // * Обработчик перемещения камеры к полученному адресу
    // * */
    override fun moveToAddress(address: Address, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean) {

        // Empty addresses are ignored. Any exception thrown while moving the camera is printed
        // rather than passed on to the caller.
        if (!address.isAddressEmpty()) {
            try {
                moveCameraToPoint(latLng = address.location, withReverse = withReverse, withAnimation = withAnimation, withOffset = withOffset)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Arming the reverse flag makes the next onCameraIdle send a reverse request for the new
     * centre.
     */
    override fun moveCameraToPoint(latLng : LatLng, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean, zoom : Float ) {
        googleMap ?: return

        if (withReverse)
            isMovedWithReverse = true

        // начать передвигать камеру с анимацией к значению
        if (withAnimation)
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,  zoom))
        else
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,  zoom))
    }

    ///**
    // * Обработчик отображения назначенной на заказ машины
    // * */
    override fun showCarInOrder(car: Car?) {
        // Creates the car marker the first time and moves it on later calls, then re-frames the
        // camera according to the anchor.
        Timber.d("showCarInOrder car: $car, carMarker: $carMarker")
        googleMap ?: return

        // если сейчас машины на заказ на экране - значит мы с ней работем
        if (car != null) {

            // если ещё маркера машины нет - мы её устанавливаем
            if (carMarker == null) {
                carMarker = googleMap?.addMarker(MarkerOptions()
                    .position(LatLng(car.lat, car.lon))
                    .anchor(0.5f, 0.5f)
                    .icon(getCarIcon())
                )
            } else {
                // если маркет машины уже есть, то перемещаем
                carMarker!!.position = LatLng(car.lat, car.lon)
            }

            var bearing = car.bearing
            // SHOP orders show the courier pin from getCarIcon, and its rotation is forced to 0.
            if (order.orderType == "SHOP")
                bearing = 0f

            carMarker?.rotation = bearing

            // ANCHOR_A_DRIVER frames the first point together with the car;
            // ANCHOR_DRIVER_ADDRESSES frames every point together with the car.
            if ( anchor == ANCHOR_A_DRIVER ) {
                animateCameraByMarkers(points.take(1), true)
            }
            else if (anchor == ANCHOR_DRIVER_ADDRESSES) {
                animateCameraByMarkers(points, true)
            }

        } else {
            // A null car means no car is assigned, so the marker is removed.
            clearBusyCarMarker()
        }
    }





    /**
     * Rebuilds the detector so that later city lookups see the updated tenant cities.
     */
    override fun onUpdateTenantCity(){
        detectCity = DetectCity(tenantDao.getCityList() ?: emptyList())
    }


    /**
     * Splits the objects into boats, cars and docks and ignores any other type. It stores copies,
     * then each redraw helper clears its old markers before drawing the new ones.
     */
    override fun showMapObjects(objectList: List<OnMapAttachable>) {

        val _carList = mutableListOf<Car>()
        val _boatList = mutableListOf<Boat>()
        val _dockList = mutableListOf<Dock>()

        objectList.forEach {
            if (it is Boat) {
                _boatList.add(it)
            } else if (it is Car) {
                _carList.add(it)
            } else if (it is Dock) {
                _dockList.add(it)
            }
        }

        boatList = _boatList.toMutableList()
        dockList = _dockList.toMutableList()
        freeCarList = _carList.toMutableList()

        redrawBoatList()
        redrawCarsList()
        redrawDockList()
    }

    private fun redrawBoatList(){
        googleMap ?: return

        clearBoatMarkers()

        boatList.forEach {

            val boatMarker = googleMap!!.addMarker(MarkerOptions()
                .position(it.location)
                .anchor(0.5f, 0.5f)
                .rotation(0f)
                .icon(getCarIcon(3))
            )!!

            // onMarkerClick reads the part of this tag after the prefix as the boat id.
            boatMarker.tag = "BOAT_${it.id}"
            boats.add(boatMarker)
        }
    }

    private fun redrawCarsList(){
        googleMap ?: return

        clearFreeCarMarkers()

        freeCarList.forEach {

            // Free cars get no tag. A click on one goes to the untagged branch of onMarkerClick,
            // which finds no match in providerAddressList and does nothing.
            val carsMarker = googleMap!!.addMarker(MarkerOptions()
                .position(LatLng(it.lat, it.lon))
                .anchor(0.5f, 0.5f)
                .rotation(it.bearing)
                .icon(getCarIcon())
            )!!

            cars.add(carsMarker)
        }
    }

    private fun redrawDockList(){
        googleMap ?: return

        clearDocksMarkers()

        dockList.forEach {

            val dockMarker = googleMap!!.addMarker(MarkerOptions()
                .position(it.location)
                .anchor(0.5f, 0.5f)
                .rotation(0f)
                .icon(getCarIcon(2))
            )!!

            // onMarkerClick reads the part of this tag after the prefix as the dock id.
            dockMarker.tag = "DOCK_${it.id}"
            boats.add(dockMarker)
        }
    }




    ///**
    // * Обработчик ответа поиска ближайщих машин с выборкой
    // * */
    override fun showCarsDuration(durationList: List<Int>) {
        // Draws the arrival-time pin or plain pin on the first address and numbered pins on the
        // stops, using the smallest duration. It does nothing once the order status is
        // car_assigned.
        googleMap ?: return

        val sortedCarsDurations = durationList.sortedBy { it }
        // показываем маркры длительностей поездки до клиента для первой точки

        // если заказ не принят диспечером
        if (order.status != "car_assigned") {
            // Clears the address pins, and redraws the free cars from freeCarList, before the pins
            // are drawn again.
            clearPointsMarkers()

            redrawCarsList()

            if (sortedCarsDurations.isNotEmpty()) {
                    // The durations are in seconds and only the smallest one is used. For example,
                    // 150 s gives 2 minutes. 30 s gives 0, which is raised to 1 for both the pin
                    // and nearestDuration, so a draft order still gets a time pin from
                    // onUpdatePoints, which needs nearestDuration > 0.
                    var minutes = TimeUnit.SECONDS.toMinutes(sortedCarsDurations[0].toLong()).toInt()
                    if (minutes < 1) minutes = 1
                    nearestDuration = minutes

                    // With a single address, the minutes go to the callback and no pin is drawn;
                    // with more addresses, a pin carrying the minutes is placed on the first
                    // address.
                    if (addressList.size == 1)
                        callBack?.onReceiveDurations(minutes)
                    else {
                        val bmDescriptor =
                            if (order.orderType == "SHOP")
                                MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_restaurant)
                            else BitmapDescriptorFactory.fromBitmap(
                                            PointUtils.drawTextToBitmap(
                                                requireContext(),
                                                R.drawable.pointer_empty,
                                                minutes.toString(),
                                                true
                                            )
                                        )

                        val nearestDrawAddress = googleMap!!.addMarker(MarkerOptions()
                            .position(addressList[0].location)
                            .anchor(0.5f, 1f)
                            .icon(bmDescriptor)
                        )!!

                        points.add(nearestDrawAddress)
                    }
            } else {
                // With no car available, the duration is reset to 0. Several addresses get a plain
                // start pin; a single address is reported to the callback through setMarkerState.
                nearestDuration = 0
                if (addressList.size > 1) {
                    val bmDescriptor =
                        if (order.orderType == "SHOP") MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_restaurant)
                        else MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pointer)

                    val nearestDrawAddress = googleMap!!.addMarker(MarkerOptions()
                        .position(addressList[0].location)
                        .anchor(0.5f, 1f)
                        .icon(bmDescriptor)
                    )!!

                    points.add(nearestDrawAddress)

                } else
                    callBack?.setMarkerState(Pair(true, Pair(true, "A")))
            }

            // Stops after the first address are labelled with their index. For example, the third
            // address shows "2". SHOP orders use the destination pin without a number.
            addressList.forEachIndexed { i, routePoint ->

                // если адрес - не первый в списке
                if (i != 0) {
                    val bmDescriptor =
                        when {
                            // если это заказ в магазин
                            order.orderType == "SHOP" ->
                                MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_destination)
                            // если это не заказ в магазин - то нумеруем
                            else ->
                                BitmapDescriptorFactory.fromBitmap(
                                    PointUtils.drawTextToBitmap(
                                        requireContext(),
                                        R.drawable.point_stop,
                                        i.toString(),
                                        false
                                    )
                                )
                        }

                    val nearestDrawAddress = googleMap!!.addMarker(MarkerOptions()
                        .position(routePoint.location)
                        .icon(bmDescriptor)
                    )!!
                    points.add(nearestDrawAddress)
                }
            }

        }
    }

    ///**
    // * Обработчик получения локейшенов с карты
    // * */
    override fun getMarkerLocation(): LatLng {

        // Returns the camera target, the same centre that onCameraIdle reports. Before the map is
        // ready it returns 0,0.
        return when {
            googleMap != null -> googleMap!!.cameraPosition.target
            else -> LatLng(0.0, 0.0)
        }
    }

    ///**
    // * Обработчик отрисовки маршрута на карте
    // * */
    override fun showRoute(coordinates: List<LatLng>?) {
        // Replaces the route polyline only when the list of coordinates is non-empty and there is
        // more than one address. A null or empty list leaves the current route on the map, and a
        // single address removes it.
        Timber.d("showRoute: ${coordinates?.size}, addressList: ${addressList.size}")
        googleMap ?: return

        // если роут пришёл, мы его рисуем
        coordinates?.let {
            if (it.isNotEmpty())
                when {

                    addressList.size > 1 -> {
                        routeOptions = PolylineOptions().width(6f).color(
                            if (getActivity() == null) R.color.textColorBlack else
                                getActivity()?.getColorFromAttr(R.attr.accent_bg)!!)

                        for (loc in it)
                            routeOptions.add(loc)

                        // The old polyline is removed just before the new one is added, so only
                        // one route is on the map at a time.
                        clearRoute()
                        route = googleMap!!.addPolyline(routeOptions)
                    }
                    else -> clearRoute()
                }
        }
    }

    ///**
    // * Обработчик события перемещения и центрирования камеры
    // * */
    override fun showCurrentLocation(location: LatLng, withReverse: Boolean, withAnimation: Boolean, withOffset: Boolean, changeAnchor: Boolean) {
        // The location is stored even before the map is ready, so onMapReady can use it later.
        currentlocation = location

        googleMap ?: return

        if (withReverse)
            isMovedWithReverse = true

        // With changeAnchor and at least one address, the anchor is recomputed and the camera
        // frames the points or moves to the first address; the location argument itself is not
        // used in that branch. Every other case centres on the location at zoom 17.5.
        if (changeAnchor){
            if (addressList.isNotEmpty()) {
                updateTrackingAnchor()

                when (anchor) {
                    ANCHOR_A_DRIVER -> {
                        animateCameraByMarkers(points.take(1), true)
                    }
                    ANCHOR_DRIVER_ADDRESSES -> {
                        animateCameraByMarkers(points, true)
                    }
                    else -> {
                        moveToAddress(addressList[0], withReverse, withAnimation, withOffset)
                    }
                }
            } else {
                if (withAnimation)
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f))
                else
                    googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f))
            }
        } else {
            if (withAnimation)
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f))
            else
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f))
        }
    }

    /**
     * Maps the order status to a follow mode, only for an active order that is not a draft.
     * Example: "car_at_place" gives ANCHOR_A_DRIVER, "executing" gives ANCHOR_DRIVER_ADDRESSES,
     * and unknown statuses give ANCHOR_OFF. The result is always reported to the callback.
     */
    override fun updateTrackingAnchor() {
        Timber.d("$TAG updateTrackingBehaviour from current $anchor, isActiveState: $isActiveState, status: ${order.status}")
        anchor = if (isActiveState) {
            if (order.status != "temp") {
                when (order.status) {
                    "new" ->
                        ANCHOR_A
                    "car_assigned", "car_at_place" ->
                        ANCHOR_A_DRIVER
                    "executing" ->
                        ANCHOR_DRIVER_ADDRESSES
                    else ->
                        ANCHOR_OFF
                }
            } else {
                ANCHOR_OFF
            }
        }
        else
            ANCHOR_OFF

        callBack?.onAnchorUpdated(anchor!!)
    }

    ///**
    // * Обработчик событий на изменение точек на мапе
    // * */
    override fun onUpdatePoints(withRipple: Boolean) {
        // Removes the time pin, address pins, route and ripple, redraws the pins for addressList,
        // frames the camera when needed, and puts the car marker back.
        googleMap ?: return

        clearTimeMarker()
        clearPointsMarkers()
        clearRoute()
        stopRippleAnimation()


        when  {
            // This branch runs when there are no addresses, or exactly one address in a draft
            // order. Example: a single address on a "new" order goes to the else branch and gets a
            // pin.
            addressList.size <= 1 && (addressList.size < 1 || order.status == "temp") -> {
                // A lone draft address picked through autocomplete gets a zoom to its location;
                // other single draft addresses leave the camera alone.
                if (addressList.size == 1 && order.status == "temp" && addressList[0].useType == "AUTOCOMPLETE")
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(addressList[0].location, 17.5f))
            }

            else ->
                addressList.forEachIndexed { i, routePoint ->

                    try {
                        // For a new or pre-ordered order that follows point A, the camera zooms to
                        // the first address at 16.5.
                        if ((i == 0 &&
                            (order.status == "new" || order.status == "pre_order") )
                            && anchor == ANCHOR_A)
                            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(routePoint.location, (16.5).toFloat()))

                        try {
                            // The first address gets the time pin when it is a draft with a known
                            // duration or a car is assigned. The minutes are raised to at least 1,
                            // so a stored 0 shows as "1" for car_assigned.
                            if ((i == 0 && ((order.status == "temp" &&  nearestDuration > 0) || order.status == "car_assigned"))) {

                                var duration = nearestDuration
                                if (duration < 1) duration = 1

                                val durationAddress =
                                    if (order.orderType == "SHOP")
                                        MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_restaurant)
                                    else BitmapDescriptorFactory.fromBitmap(
                                        PointUtils.drawTextToBitmap(
                                            requireContext(),
                                            R.drawable.pointer_empty,
                                            "$duration",
                                            true
                                        )
                                    )

                                val tmpTimeMarker = googleMap!!.addMarker(MarkerOptions()
                                    .position(routePoint.location)
                                    .anchor(0.5f, 1f)
                                    .icon(durationAddress)
                                )

                                // Kept both as timeMarker and in points, so clearPointsMarkers
                                // removes it too.
                                timeMarker = tmpTimeMarker
                                timeMarker?.let { points.add(it) }

                            } else if (i == 0) {
                                val markerPlace =
                                    if (order.orderType == "SHOP")
                                        MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_restaurant)
                                    else MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pointer)

                                googleMap!!.addMarker(MarkerOptions()
                                    .position(routePoint.location)
                                    .anchor(0.5f, 1f)
                                    .icon(markerPlace)
                                )?.run { points.add(this) }



                            } else {

                                val markerPlace =
                                    when {
                                        order.orderType == "SHOP" ->
                                            MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_destination)
                                        else ->
                                            BitmapDescriptorFactory.fromBitmap(
                                                PointUtils.drawTextToBitmap(
                                                    requireContext(),
                                                    R.drawable.point_stop,
                                                    i.toString(),
                                                    false
                                                )
                                            )
                                    }


                                googleMap!!.addMarker(MarkerOptions()
                                    .position(routePoint.location)
                                    .icon(markerPlace)
                                )?.run { points.add(this) }
                            }

                            // если это первая точка, мы анимируем её появления
                            if (i == 0 && order.status == "new"){
                                if ( withRipple )
                                    showRipples(routePoint.location)
                            }

                        } catch (e:NumberFormatException){
                            e.printStackTrace()
                        }

                    } catch (e: NumberFormatException){
                        e.printStackTrace()
                    }
                }
        }

        // The && is evaluated before the ||, so this means a draft with several addresses, or the
        // driver-addresses mode. The car is included in the framing only in that mode.
        if ( addressList.size > 1 && order.status == "temp" ||
             anchor == ANCHOR_DRIVER_ADDRESSES) {
            animateCameraByMarkers(points, anchor == ANCHOR_DRIVER_ADDRESSES)
        }

        // The car marker is rebuilt with the old marker's position and rotation, because
        // clearBusyCarMarker sets the field to null and a new marker is then assigned.
        carMarker?.let {
            clearBusyCarMarker()

            carMarker =
                googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(it.position.latitude, it.position.longitude))
                    .anchor(0.5f, 0.5f)
                    .rotation(it.rotation)
                    .icon(getCarIcon())
                )

        }
    }

    /**
     * SHOP orders always get the courier pin, whatever iconType is. Otherwise iconType 3 or
     * AppParams.isZavolga gives the boat icon, 2 gives the dock icon, and anything else gives the
     * car icon. Example: a dock drawn in a SHOP order still shows the courier pin.
     */
    private fun getCarIcon(iconType: Int = 1): BitmapDescriptor {
        return  if (order.orderType == "SHOP") MediaTools.bitmapDescriptorFromVector(requireActivity(), R.drawable.pin_courier)!!
        else MediaTools.bitmapDescriptorFromVector(
            requireActivity(),
            when {
                iconType == 3 || AppParams.isZavolga -> R.mipmap.boat
                iconType == 2 -> R.drawable.dock
                else -> R.drawable.car
            }
        )!!
    }


    /**
     * Обработчик форсированной отрисовки полигона в переданных границах
     * */
    override fun drawProviderAddress(
        provider: Provider,
        addressList: List<ProviderAddress>,
        deliveryType: String,
        shouldHandleDeliveryForMarkerDrawing: Boolean) {

        // Если существуют полигоны, выводим для ресторана удаляем их
        if (providerAddressPolygonList.isNotEmpty()) {
            // Old polygons are removed from the map first, so repeated calls do not stack up
            // zones.
            providerAddressPolygonList.forEach { it.remove() }
            providerAddressPolygonList.clear()
        }

        val bounds: MutableList<LatLng> = mutableListOf()

        // Перебираем адреса ресторана
        addressList.forEach { providerAddress ->

            // Преобразовываем тип доставки адреса в список
            val deliveryTypeList = CollectionHelper.convertStringToList(providerAddress.deliveryType)

            // Проверяем доставка это, или нет
            val containsDelivery = deliveryTypeList.contains("delivery")

            // Если тип доставки не указан
            val dontHandleTypes = deliveryType.isEmpty() ||
                    // Либо тип этой точки на карте совпадает с доставкой
                    (deliveryType == "delivery" && containsDelivery)

            // Если вышеуказанные условия для допрпустимости отображения сошлись, выводим
            if (dontHandleTypes) {

                // Если список полигонов не пуст (не null)
                if (providerAddress.polygons.isNotEmpty()) {
                    // Для каждого полигона в полигонах ресторана
                    providerAddress.polygons.forEach { polygon ->
                        // Создаём пустой список точек, в который будем записывать точки полигона
                        val list: MutableList<LatLng> = mutableListOf()

                        // Создаём JSONArray  с полученным полигоном, приводим к необходимому виду массива пар и перебираем его в слотах точек
                        val jsonArray = JSONArray(polygon.polygon)

                        // Если длина массива пар не равна нулю
                        if (jsonArray.length() > 0) {

                            // Перебираем массив пар и собираем их в пары точек
                            for (j in 0 until jsonArray.length()) {
                                // Each element is a pair with longitude at index 0 and latitude at
                                // index 1. Example: [30.0, 50.0] becomes LatLng(50.0, 30.0).
                                val jsonPairs = jsonArray.getJSONArray(j)
                                val latLng = LatLng(jsonPairs.getDouble(1), jsonPairs.getDouble(0))
                                list.add(latLng)
                            }
                        }


                        // Переводим точки в полигон на карте
                        val polygonOnMap = googleMap?.addPolygon(
                            PolygonOptions()
                                .clickable(true)
                                .addAll(list)
                        )

                        // Стилизуем полигон
                        if (polygonOnMap != null) {
                            providerAddressPolygonList.add(polygonOnMap)
                            stylePolygon(polygonOnMap)
                            // Registers this fragment as the polygon listener again for each
                            // polygon drawn.
                            googleMap?.setOnPolygonClickListener(this@FragmentGMap)

                            // Добавляем центр полигона в лист с центрами
                            bounds.add(PolygonUtils.getCenterOfPolygon(list))
                        }
                    }
                } else Timber.w( "${providerAddress.label} has no polygon")
            }

            // Если мы отображаем тип доставки
            if (shouldHandleDeliveryForMarkerDrawing) {
                // Если тип доставки не равен заполенному или самостоятельному типу
                if (deliveryType.isNotEmpty() && deliveryType != "delivery") {

                    // Если в выбоpке адресов присутствует адлес, доступный для выбранного типа доставки
                    if (deliveryTypeList.contains(deliveryType)) {
                        drawProviderAddressMarker(providerAddress, provider.logo) // рисуем маркер
                    }

                } else if (deliveryType.isEmpty() || deliveryType == "delivery") {

                    // Если выбранный тип доставки это "Доставка", или не указан вовсе
                    // Мы обрабатываем необходимость вывода маркера на карту
                    if (deliveryTypeList.size > 1) {
                        drawProviderAddressMarker(providerAddress, provider.logo) // рисуем маркер
                    } else {
                        Timber.w( "Address ${providerAddress.label} has only delivery, dont draw marker")
                    }
                }

             // Иначе просто отрисовываем маркер адреса
            } else {
                drawProviderAddressMarker(providerAddress, provider.logo)
            }
        }
    }

    /**
     * Обработчик первоначальной отрисовки восок при выставление самовывоза (для обработки дефолитного значения)
     * */
    override fun clearAndPrepareProviderMarkerList(
        provider: Provider,
        addressList: List<ProviderAddress>,
        addressId: String,
        showingReceiveTypeAddresses: List<String>?) {

        // Removal only affects markers already added; logos still loading will add their markers
        // when they arrive.
        if (providerAddressList.isNotEmpty()) {
            providerAddressList.forEach { it.remove() }
            providerAddressList.clear()
        }

        // Для каждого адреса в листе адресов
        addressList.forEach { providerAddress ->

            // Cоздаем список флагов разрешения вывода на карту
            val deliveryTypeListContainsDelivery = listOf("delivery")

            // Преобразовываем тип доставки адреса в список
            val deliveryTypeList = CollectionHelper.convertStringToList(providerAddress.deliveryType)

            // Если у ресторана доставка (по умолчанию)
            if (showingReceiveTypeAddresses != null) {

                // Если нам пришел список точек, в котором доставка самостоятельная
                if (showingReceiveTypeAddresses.size == 1 &&
                    showingReceiveTypeAddresses == deliveryTypeListContainsDelivery) {

                    // Если тип доставки это доставка, то точки не рисуем
                    if (deliveryTypeList.size == 1 && deliveryTypeList.any { showingReceiveTypeAddresses.contains(it) }
                    ) {
                    } else {
                        drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
                    }
                } else if (deliveryTypeList.size == 1 && deliveryTypeList == deliveryTypeListContainsDelivery) {
                } else if (deliveryTypeList.any { showingReceiveTypeAddresses.contains(it) }) {
                    drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
                } else {
                    Timber.w( "Dont draw ${providerAddress.label} marker1")
                }
            } else if (deliveryTypeList.size == 1 && deliveryTypeList.contains("delivery")) {
                Timber.w( "Dont draw ${providerAddress.label} marker2")
            } else {
                drawProviderAddressMarker(providerAddress, provider.logo, providerAddress.addressId == addressId)
            }
        }
    }

    /**
     * Обработчик отрисовки точек на карте (самостоятельная функция, не рисует полигоны)
     * */
    private fun drawProviderAddressMarker(address: ProviderAddress, providerLogo: String?, isSelected: Boolean = false) {
        if (googleMap == null) return
        val map = googleMap!!
        GlideApp.with(this@FragmentGMap)
            .asBitmap().load(providerLogo)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val marker = map.addMarker(MarkerOptions()
                        .position(address.location)
                        .icon(BitmapDescriptorFactory.fromBitmap(resource))
                        .zIndex(if (isSelected) 1f else 0f)
                    )
                    // onMarkerClick finds this marker by this tag prefix and passes the text after
                    // it to the callback.
                    marker?.tag = "PROVIDER_ID_${address.addressId}"
                    marker?.let { providerAddressList.add(it) }
                }

                // No Drawable is held here, so there is nothing to release when Glide clears the
                // target.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        // Registered again on every call; it replaces the listener set in onMapReady with this
        // same fragment.
        map.setOnMarkerClickListener(this)
    }

    ///**
    // *  Обработчик для отрисовки warninng/alert - markers
    // * */
    override fun drawMarkerForm(location: LatLng, text: String, style: Int) {

        val parentMarkerLayout = FrameLayout(requireContext())

        val layout = LinearLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val triangle = TriangleView(requireActivity())

        val textView = TextView(requireActivity()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setText(text)
            setPadding(getDp(8), getDp(8), getDp(8), getDp(8))
        }

        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = getDp(6).toFloat()
        }

        when (style) {
            1 -> {
                drawable.setColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
                textView.setTextColor(requireActivity().getColorFromAttr(R.attr.accent_text))
                triangle.setTriangleColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
            }
            else -> {
                drawable.setColor(requireActivity().getColorFromAttr(R.attr.content_bg))
                textView.setTextColor(requireActivity().getColorFromAttr(R.attr.content_text))
                triangle.setTriangleColor(requireActivity().getColorFromAttr(R.attr.content_bg))
            }
        }

        textView.background = drawable

        layout.addView(textView)
        layout.addView(triangle)
        // addView has already given the triangle default layout params, so they are adjusted here
        // to 20×12 dp.
        triangle.layoutParams = triangle.layoutParams.apply {
            height = getDp(12)
            width = getDp(20)
        }
        parentMarkerLayout.addView(layout)

        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(PointUtils.createDrawableFromView(requireContext(), parentMarkerLayout))
        // An anchor height above 1 places the map point below the bitmap. At 1.3, a bubble 100 px
        // tall sits 30 px above its point, while style 1 touches the point with the triangle tip.
        val anchorH = if (style == 1) { 1.0f } else { 1.3f }


        val options =
            MarkerOptions()
            .position(location)
            .icon(bitmapDescriptor)
            .anchor(0.5f, anchorH)

        googleMap?.addMarker(options)?.also { markerList.add(it) }
    }

    override fun resetWarningMarkerList() {
        if (markerList.isNotEmpty()) {
            // Iterates over a copy and then clears the list, so the removal cannot change the list
            // during the loop.
            ArrayList(markerList).forEach { it.remove() }
            markerList.clear()
        }
    }

    /**
     * Sends clicks to the callback according to the tag prefix. Splitting "BOAT_17" on "BOAT_"
     * gives ["", "17"], so index 1 is the id. Returning true consumes the click, so the map's
     * default marker behaviour does not run.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker != null) {
            if (marker.tag != null) {
                val tag = marker.tag.toString()

                if (tag.startsWith("BOAT_")) {
                    val boatId = tag.split("BOAT_")[1]
                    callBack?.onBoatClicked(boatId)
                } else if (tag.startsWith("DOCK_")) {
                    val dockId = tag.split("DOCK_")[1]
                    callBack?.onDockClicked(dockId)
                }
                else if (tag.startsWith("PROVIDER_ID_")) {
                    val markerIndex = providerAddressList.indexOf(marker)
                    if (markerIndex != -1) {
                        val id = providerAddressList[markerIndex].tag.toString().split("PROVIDER_ID_")[1]
                        callBack?.onProviderAddressClick(id)
                    }
                }
            }
            else {
                // Untagged markers are looked up in providerAddressList. Free cars, address pins
                // and bubbles are not in it, so clicks on them do nothing.
                val markerIndex = providerAddressList.indexOf(marker)
                if (markerIndex != -1) {
                    val id = providerAddressList[markerIndex].tag.toString().split("PROVIDER_ID_")[1]
                    callBack?.onProviderAddressClick(id)
                }
            }
        }
        return true
    }

    override fun onPolygonClick(polygon: Polygon) {
        when (polygon?.tag?.toString() ?: "") {
            "alpha" -> {
            }
            "beta" -> {
            }
        }
    }

    /**
     * Обработчик стилизации границ полигонов
     */
    private fun stylePolygon(polygon: Polygon) {
        // Full-opacity accent colour for the outline and 40% opacity for the fill, so the map
        // stays visible through the zone.
        polygon.strokeWidth = 8f
        polygon.strokeColor = UiUtils.getColorWithAlpha(requireActivity().getColorFromAttr(R.attr.accent_bg), 1f)
        polygon.fillColor = UiUtils.getColorWithAlpha(requireActivity().getColorFromAttr(R.attr.accent_bg), .4f)
    }

    /**
     * Обработчик вывода анимации пульсации в переданной точке
     * */
    private fun showRipples(latLng: LatLng) {
        googleMap ?: return

        val ripple = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(500, 500)
            setColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
            setStroke(0, 0)
        }

        // The drawable's intrinsic size comes from setSize, so the bitmap is 500×500.
        val rippleBitmap = Bitmap.createBitmap(ripple.intrinsicWidth, ripple.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rippleBitmap)

        ripple.setBounds(0, 0, canvas.width, canvas.height)
        ripple.draw(canvas)

        val minRadius = 0f
        val maxRadius = 300f

        circle =
            googleMap!!.addGroundOverlay(GroundOverlayOptions()
            .position(latLng, maxRadius*2)
            .image(BitmapDescriptorFactory.fromBitmap(rippleBitmap))
        )

        // Over each 5 s cycle the radius goes from 0 to 300, so the overlay width goes from 0 to
        // 600 m, while transparency goes from 0 to 1. The circle grows and fades out, then
        // restarts.
        val alphaHolder = PropertyValuesHolder.ofFloat("transparency", 0f, 1f)
        val radiusHolder = PropertyValuesHolder.ofFloat("radius", minRadius, maxRadius)
        valueAnimator = ValueAnimator()

        valueAnimator!!.apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            setValues(radiusHolder, alphaHolder)
            duration = 5000
            setEvaluator(FloatEvaluator())
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val radius = animation.getAnimatedValue("radius") as Float
                val transparency = animation.getAnimatedValue("transparency") as Float
                circle?.let {
                    it.setDimensions(radius*2)
                    it.transparency = transparency
                }
            }
        }

        valueAnimator!!.start()
    }

    ////**
    //// * Метод анимирования камеры по маркерам адресов
    //// * */
    override fun animateCameraByAddressList() {
        Timber.d("animateCameraByAddressList ${points.size}")
        googleMap ?: return

        googleMap!!.setOnMapLoadedCallback {

            if (points.size > 1) {
                val builder = LatLngBounds.Builder()
                points.forEach { builder.include(it.position) }
                val bounds = builder.build()

                googleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        resources.displayMetrics.widthPixels,
                        (resources.displayMetrics.heightPixels * 0.5).toInt(),
                        (resources.displayMetrics.widthPixels * 0.2).toInt()
                    ),
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {}
                        override fun onCancel() {}
                    }
                )
            } else if (points.size == 1) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(points[0].position, 16.5f),
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {}
                        override fun onCancel() {}
                    })
            }
        }
    }

    ///**
    // * Метод получения границ полигона
    // * */
    @Suppress("unused")
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so
        // the list must not be empty.
        val latLngBounds = LatLngBounds.Builder()
        for (g in polygon) {
            latLngBounds.include(g)
        }
        return latLngBounds.build()
    }

    //**
    // * Обработчик панорамирования камеры к указанным в маркерах точкам
    // * */
    private fun animateCameraByMarkers(markers: List<Marker>, withDriver: Boolean = false)
    {
        Timber.d("TEST111 animateCameraByMarkers ${markers.size}, carMarker: $carMarker")
        googleMap ?: return

        googleMap!!.setOnMapLoadedCallback {
            val tempCarMarker = carMarker

            // This condition ensures the bounds builder receives at least one position before
            // build is called.
            if (markers.size > 1 || (withDriver && tempCarMarker != null)) {
                val builder = LatLngBounds.Builder()
                markers.forEach { builder.include(it.position) }
                if (withDriver && tempCarMarker != null)
                    builder.include(tempCarMarker.position)

                googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),  getDp(70)), object : GoogleMap.CancelableCallback{
                    override fun onFinish() {
                    }
                    override fun onCancel() {
                    }
                })
            } else if (markers.size == 1){
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(markers[0].position,  16.5f), object : GoogleMap.CancelableCallback{
                    override fun onFinish() {
                    }
                    override fun onCancel() {
                    }
                })
            }
        }
    }


    /**
     * Обработчик получения цетнральных координат мапы
     * */
    fun onCameraIdle() {

        googleMap ?: return

        val center = LatLng(
            googleMap!!.cameraPosition.target.latitude,
            googleMap!!.cameraPosition.target.longitude
        )



        if (isMovedWithReverse) {

            callBack?.onMapChangedState(STATE_IDLE)

            city = detectCity?.getCity(center)

            // This if governs only the single-address block. When zones are enforced, a null city
            // clears the tariffs and is reported. When allowOutsideZone is true and city is null,
            // that block is skipped, but the reverse request below still runs.
            if ( !allowOutsideZone || city != null)
            if (addressList.size == 1) {
                val tempProfile = profile
                if (city != null && tempProfile != null) {
                    tempProfile.cityId = city!!.cityId
                    tempProfile.balanceCurrency = city!!.currency
                    profileDao.setProfileCityData(tempProfile.id, city!!.cityId, city!!.currency)
                } else {
                    tenantDao.deleteTariffList()
                }
                callBack?.onPolygonDetect(city)
            }


            callBack?.onReverseRequest(center)

            isMovedWithReverse = false
        }

        // Gives the centre's screen position, for example so an overlay pin can be aligned to it.
        callBack?.onMarkerPositionReceived(googleMap!!.projection.toScreenLocation(center))
    }

    /**
     * Does nothing without a profile. Acts only when the address is outside every city or in a
     * different city from the profile: it stores the new city and currency, or clears tariffs for
     * a null city, and reports the result.
     */
    override fun checkIfAddressContainCurrentCity(address: Point) {
        val tempProfile = profile ?: return
        val city: City? = detectCity?.getCity(address.location)
        if (city == null || city.cityId != tempProfile.cityId) {
            if (city != null) {
                tempProfile.cityId = city.cityId
                tempProfile.balanceCurrency = city.currency
                profileDao.setProfileCityData(
                    tempProfile.id,
                    city.cityId,
                    city.currency
                )
            } else tenantDao.deleteTariffList()
            callBack?.onPolygonDetect(city)
        }
    }


    /**
     * Switches both the map's own gestures and the wrapper's touch-state reporting.
     */
    override fun setGesturesEnabled(enabled: Boolean) {
        googleMap?.uiSettings?.setAllGesturesEnabled(enabled)
        val parent = contentView?.parent
        if (parent is TouchableWrapper)
            parent.enableTouchCallback(enabled)
    }

    /**
     * Метод установки значения отслеживания движения камеры
     * */
    override fun setMovedWithReverse(enabled: Boolean) {
        this.isMovedWithReverse = enabled
    }

    override fun setAutoEnableReverseFlag(enabled: Boolean) {
        this.autoEnableMovedWithReverseFlag = enabled
    }





    //**
    // * Обработчик прячущий/показывающий пользователя на карте
    // * */
    @SuppressLint("MissingPermission")
    override fun setShowCurrentLocation(show: Boolean) {

        val ctnx = activity ?: return

        if (!ctnx.hasSomePermissions(

                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION))
            return

        googleMap?.isMyLocationEnabled = show
    }

    /**
     * Stores a copy and redraws nothing; the caller must then call onUpdatePoints or another
     * drawing method.
     */
    override fun setAddressList(addressList: List<Address>) {
        this.addressList = addressList.toMutableList()
    }

    /**
     * The anchor is derived from the order only while it is still null. Later status changes need
     * an explicit updateTrackingAnchor call, or showCurrentLocation with changeAnchor.
     */
    override fun setOrder(order: Order) {
        this.order = order

        if (anchor == null) updateTrackingAnchor()
    }

    override fun setProfile(profile: Profile) {
        this.profile = profile
    }

    /**
     * Stored as minutes and shown as-is in the time pin drawn by onUpdatePoints.
     */
    override fun setCarTime(time: Int) {
        nearestDuration = time
    }

    override fun setCurrentLocation(currentLocation: LatLng) {
        this.currentlocation = currentLocation
    }

    /**
     * Stored for onMapReady and applied at once if the map is already available.
     */
    override fun setOffset(offset: Int) {

        mapOffset = offset

        googleMap?.setPadding(0, 0, 0, offset)
    }

    //**
    // * Метод очистки точке на времени ETA
    // * */
    private fun clearTimeMarker() {
        timeMarker?.remove()
    }

    //**
    // * Метод удаления всех точек адреса и обнуления их списка
    // * */
    override fun clearPointsMarkers() {
        points.forEach { it.remove() }
        points.clear()
    }

    private fun clearBoatMarkers() {
        boats.forEach { it.remove() }
        boats.clear()
    }

    //**
    // * Метод очистки всех машин на экране
    // * */
    private fun clearFreeCarMarkers() {
        cars.forEach { it.remove() }
        cars.clear()
    }

    //**
    // * Метод очистки всех причалов на экране
    // * */
    private fun clearDocksMarkers() {
        docks.forEach { it.remove() }
        docks.clear()
    }

    //**
    // * Метод очистки RippleAnnimation в точке
    // * */
    private fun stopRippleAnimation() {
        // The overlay is removed and set to null before the animator is cancelled; any update that
        // still runs then finds no circle and does nothing.
        circle?.remove()
        circle = null

        valueAnimator?.cancel()
    }

    //**
    // * Метод очистки маркера машины
    // * */
    private fun clearBusyCarMarker() {
        carMarker?.remove()
        carMarker = null
    }

    //**
    // * Метод очистки от маршрута
    // * */
    private fun clearRoute() {
        route?.remove()
        route = null
    }

    //**
    // * Метод очистки всех данных на карте
    // * */
    override fun clear() {
        googleMap?.clear()
        carMarker = null
    }

    /**
     * Cancels the animator, which repeats forever, before the view and the map go away.
     */
    override fun onDestroyView() {
        stopRippleAnimation()
        super.onDestroyView()
    }

}
