/*
 * Lets the user pick an address on a map for one point of an order and returns the picked address
 * to the caller as the activity result. onCreate reads the order id, point index and optional
 * provider id from the intent and passes them to the presenter. The map fragment comes from
 * MapFactory. The MapView and map callback overrides take the presenter's and map's output
 * (address text, marker state, polygon result, provider drawing) and turn it into view changes. A
 * fused location client feeds currentLocation from the last known fix and from periodic updates,
 * which run only between onResume and onPause. The map is centred on the first fix only.
 */
package com.braderel.pro.ui.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.braderel.pro.ClientApp
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import kotlinx.android.synthetic.main.activity_map.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class MapActivity : MvpLocalizedCompatActivity(R.layout.activity_map), MapFactory.MapFragmentCallback, MapView {

    /**
     * Assigned in showMap and null until then, so the button handler and the location observer
     * reach the map through safe calls.
     */
    private var mapController: MapController? = null
    /**
     * Null when no provider was passed. In that case the centre pointer is shown and showAddress
     * controls whether the select button is enabled.
     */
    private var providerId: String? = null
    /**
     * Index of the order point being edited. Any value above 0 makes showMap pass true as the last
     * argument to MapFactory.getFragmentMap.
     */
    private var pointIndex: Int = 0
    private var addressIsSupported = true

    /**
     * Latest fix from either getLastKnowLocation or the update callback. postValue lets any thread
     * set it, and if several posts land before the main thread runs, observers get only the last
     * one.
     */
    private val currentLocation = MutableLiveData<LatLng>()
    private var locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult == null) return

            // Each location in the batch is posted in order, so after a burst of posts the newest
            // one is the value that stays.
            for (location in locationResult.locations) {
                currentLocation.postValue(LatLng(location.latitude, location.longitude))
                AnalyticsHelper.setUserLocation(location)
            }
        }
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * interval is set before fastestInterval reads it, so the fastest rate comes out as 10000 / 2
     * = 5000 ms at high accuracy.
     */
    private var locationRequest: LocationRequest = LocationRequest.create().apply {
        interval = 10000
        fastestInterval = interval / 2
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    /**
     * Cleared after the observer handles its first value, so later fixes update currentLocation
     * without moving the camera.
     */
    private var isFirstStart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configToolbar()
        setupWindow()

        providerId = intent?.extras?.getString("selected_provider_id")
        // Bundle.getLong and getInt return 0 for a missing key, so these exceptions fire only when
        // the intent or its extras are null. A missing order id is read as 0.
        val orderId = intent?.extras?.getLong("point_order_id")
                ?: throw IllegalArgumentException("Specify order id")
        pointIndex = intent?.extras?.getInt("point_num_key")
                ?: throw IllegalArgumentException("Specify address index")

        presenter.init(pointIndex, orderId, providerId)

        showPointer(providerId == null)

        // A tap first asks for permission if it is missing, then recentres on the stored fix. With
        // no fix yet, the map stays where it is.
        btn_location.setOnClickListener {
            checkLocationPermissions()

            currentLocation.value?.let { latLng ->
                mapController?.showCurrentLocation(latLng, true, true, true)
            }
        }

        btn_select.setOnClickListener {
            // A "type_of_address" extra overrides the target type. "home" gets the home hint as
            // comment, and any other value gets the work hint.
            intent?.extras?.getString("type_of_address")?.let { type ->
                presenter.targetAddress.type = type
                presenter.targetAddress.comment = if (presenter.targetAddress.type == "home") getString(R.string.hint_address_home) else getString(R.string.hint_address_work)
            }
            // An order id of 0, which includes a missing extra, returns the address at once
            // without saving. Any other id hands saving to the presenter.
            if (orderId == 0L) {
                onAddressSaved(orderId, presenter.targetAddress)
            } else {
                presenter.saveAddress()
            }
        }

        // onBlocked sets this pref to true and onGranted sets it back to false. While it is true,
        // the screen never prompts on open.
        if (!preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
            // The app-wide flag tells whether location permissions were already requested
            val wasRequested = (application as ClientApp).locationPermissionsWereRequested
            if (!wasRequested) {
                checkLocationPermissions()
            }
        }

        // Created before onResume runs startLocationUpdates, which needs the client.
        // getLastKnowLocation does nothing while permission is missing.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        getLastKnowLocation()

        currentLocation.observe(this) {
            if (!isFirstStart) return@observe
            mapController?.showCurrentLocation(it, true, true, true)
            isFirstStart = false
        }
    }

    override fun onAddressSaved(orderId: Long, address: Address) {
        // The caller reads the result under "selected_address". orderId is not used here.
        setResult(RESULT_OK, Intent().apply { putExtra("selected_address", address) })
        finish()
    }

    override fun showMap(map: Int) {
        mapController = MapFactory.getFragmentMap(
                map,
                this,
                0,
                false,
                (pointIndex > 0)
        )
        // replace() means a second showMap call swaps in a new fragment, and mapController then
        // points to that newer one.
        supportFragmentManager.beginTransaction()
                .replace(R.id.map, mapController as Fragment, "map_factory_key")
                .commit()
    }

    /**
     * When the pointer is shown, its time, progress and unit views are hidden. When it is hidden,
     * those views are left as they were.
     */
    private fun showPointer(isShow: Boolean) {
        pointer.visibility = if (isShow) View.VISIBLE else View.GONE
        if (isShow) {
            pointer_time.hide()
            pointer_progress.hide()
            pointer_time_unit.hide()
        }
    }

    override fun showAddress(address: Address) {
        // For real addresses the house is appended unless the label already contains it. For
        // example, label "Main St" with house "5" becomes "Main St, 5", while "Main St 5" stays
        // unchanged.
        val addressLabel = if (address.isFakePoint()) {
            address.label
        } else {
            if (!address.label.contains(address.house)) "${address.label}, ${address.house}" else address.label
        }

        // Only real, non-GPS addresses whose refinement is not "public_place" get the two-line
        // coloured HTML with the city. All others show the plain label followed by a newline.
        tv_selected_address.text =
            if (!address.isFakePoint() && !address.isGps && address.refinement != "public_place")
                UiUtils.fromHtml("<font color='$primaryColor'>$addressLabel</font><br/><font color='$secondaryColor'>${address.city}</font>")
            else "$addressLabel\n"

        // With a provider, the enabled state of the select button is set by showMarkerState
        // instead.
        if (providerId == null) {
            btn_select.isEnabled = !address.isFakePoint()
        }
    }

    /**
     * A null city puts the address outside the supported area. A fake address carrying the
     * not-supported text is prepared, the title, select container and address text are hidden, and
     * the big warning is shown.
     */
    override fun onPolygonDetect(city: City?) {
        addressIsSupported = city != null

        if (city == null) {
            presenter.prepareAddress(Address(
                true,
                "FAKE",
                getString(R.string.not_supported_by_service)
            ), true)
        }

        tv_title.visibility = if (addressIsSupported) View.VISIBLE else View.GONE
        tv_big_warning.visibility =
            if (!addressIsSupported) View.VISIBLE else View.GONE
        select_container.visibility =
            if (addressIsSupported) View.VISIBLE else View.GONE
        tv_selected_address.visibility =
            if (addressIsSupported) View.VISIBLE else View.GONE
    }

    override fun showMarkerState(isEnabled: Boolean) {
        triangle.show()
        tv_marker.show()

        // Enabled markers use the filled background with marker colours. Disabled ones use the
        // stroked background with content colours, and the select button follows the same flag.
        val bg = if (isEnabled) R.drawable.bg_polygon_selection_marker else R.drawable.bg_polygon_selection_marker_stroked
        tv_marker.background = getDrawableCompat(bg)

        val textColor = if (isEnabled) R.attr.map_marker_text else R.attr.content_text
        tv_marker.setTextColor(getColorFromAttr(textColor))

        val triangleColor = if (isEnabled) R.attr.map_marker_bg else R.attr.content_stroke
        triangle.changeColor(getColorFromAttr(triangleColor))

        btn_select.isEnabled = isEnabled

        // Posted so the measured heights are ready after layout. For example, a 40 px label plus a
        // 10 px triangle gives a bottom margin of 25 px.
        tv_marker.post {
            val markerHeight = tv_marker.measuredHeight + triangle.measuredHeight
            triangle.apply {
                val params = layoutParams as LinearLayout.LayoutParams
                // bottom margin is half of the whole marker height
                params.bottomMargin = markerHeight / 2
                layoutParams = params
            }
        }
    }

    override fun showMarkerText(text: String) {
        tv_marker.text = text
    }

    override fun onReverseRequest(latLng: LatLng) {
        presenter.requestReverse(latLng)
    }

    override fun onMapChangedState(state: Int) {
        // Addresses of type AUTOCOMPLETE are left untouched. Otherwise state 1 shows the locating
        // text, state 2 shows the loading text, both mark the address FAKE, and any other state
        // passes it on unchanged.
        if (presenter.targetAddress.useType != "AUTOCOMPLETE") {
            presenter.prepareAddress(presenter.targetAddress.apply {
                when (state) {
                    1 -> {
                        label = getString(R.string.locating)
                        city = ""
                        house = ""
                        useType = "FAKE"
                    }
                    2 -> {
                        label = getString(R.string.loading)
                        city = ""
                        house = ""
                        useType = "FAKE"
                    }
                }
            }, true)
        }
        // The select button is disabled for every state change. It is enabled again only by
        // showMarkerState or showAddress.
        btn_select.isEnabled = false
    }

    override fun showProviderInfo(provider: Provider, addressList: List<IHasId>, deliveryType: String) {
        // The list is cast to ProviderAddress. It is used first to draw the provider's addresses
        // and then to rebuild the provider markers with an empty string argument.
        mapController?.drawProviderAddress(provider, addressList as List<ProviderAddress>, deliveryType, true)
        mapController?.clearAndPrepareProviderMarkerList(provider, addressList as List<ProviderAddress>, "")
    }

    /**
     * Provider info is requested only once the map reports ready, so there is a controller to draw
     * on.
     */
    override fun onMapReady() {
        presenter.prepareProviderInfo()
    }

    override fun onResume() {
        super.onResume()
        // Updates run only while the activity is in the foreground, paired with the removal in
        // onPause.
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    private fun setupWindow() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        // The layout extends under the transparent status bar, so the toolbar below is pushed down
        // by the status bar height to stay visible.
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = UiUtils.getStatusBarHeight(this)
        toolbar.layoutParams = params
    }

    @Suppress("DEPRECATION")
    private fun configToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = " "
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun checkLocationPermissions() {
        // The prompt appears only when hasSomePermissions returns false. The app-wide flag is set
        // before the dialog, so onCreate will not prompt again on its own.
        if (!this@MapActivity.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            (application as ClientApp).locationPermissionsWereRequested = true
            Permissions.check(
                    this@MapActivity,
                    AppConstants.PERMISSION_ARRAY_LOCATION,
                    null,
                    Permissions.Options()
                            .setSettingsDialogTitle(getString(R.string.attention))
                            .setSettingsText(getString(R.string.dialog_answer_continue))
                            .setSettingsDialogMessage(getString(R.string.required_location_permissions)),
                    object : PermissionHandler() {
                        // On grant, auto-prompting is re-enabled and both the one-off fix and
                        // periodic updates start at once, without waiting for onResume.
                        override fun onGranted() {
                            preferencesHelper.setPref("DONT_REQUEST_LOCATION", false)
                            getLastKnowLocation()
                            startLocationUpdates()
                        }

                        override fun onBlocked(context: Context?, blockedList: ArrayList<String>?): Boolean {
                            // Blocking stops future automatic prompts in onCreate. The button can
                            // still call checkLocationPermissions.
                            preferencesHelper.setPref("DONT_REQUEST_LOCATION", true)
                            return false
                        }

                        // A plain denial leaves the pref unchanged.
                        override fun onDenied(context: Context?, deniedPermissions: ArrayList<String>?) {
                        }

                        override fun onJustBlocked(
                                context: Context?,
                                justBlockedList: ArrayList<String>?,
                                deniedPermissions: ArrayList<String>?
                        ) {
                        }
                    }
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow behaves like back, which finishes without setting RESULT_OK.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun getLastKnowLocation() {
        // Returns silently without permission. A null last location is ignored, leaving
        // currentLocation as it was.
        if (!this.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) return

        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            location?.let { currentLocation.postValue(LatLng(it.latitude, it.longitude)) }
        }
    }

    private fun startLocationUpdates() {
        if (!this.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) return

        // Callbacks are delivered on the main looper, so the callback itself runs on the UI
        // thread.
        fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
        )
    }

    private fun stopLocationUpdates() {
        // Called on every pause, even when updates were never requested because permission was
        // missing.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    /**
     * The presenter is fetched from Koin's root scope, and moxyPresenter keeps it for this view.
     */
    val presenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<MapPresenter>()
    }
}
