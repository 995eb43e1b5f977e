/*
 * Hosts the login navigation graph and connects device services to it. On creation it starts the
 * presenter, reads the last known location so the presenter can fill the city, asks for location
 * permissions at most once while the application flag is unset, and launches the phone-number hint
 * picker. A picked number is stripped to digits and pushed into the phone fragment. Moving on to
 * the code step starts the SMS retriever and registers a receiver that fills the code fragment.
 * Fragment lookups treat the navigation host's first child fragment as the current screen.
 */
package com.braderel.pro.ui.login

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.ClientApp
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.login.code.LoginCodeFragment
import com.braderel.pro.ui.login.phone.LoginPhoneFragment
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.ui.UiUtils

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

import timber.log.Timber

class LoginActivity : MvpLocalizedCompatActivity(R.layout.activity_login), LoginView {

    companion object {
        /**
         * Bundle key under which onAccept passes the timeout to the next navigation destination.
         */
        private const val TIMEOUT_KEY = "TIME_OUT"
        /**
         * Request code that onActivityResult matches to recognise the hint picker's result.
         */
        private const val RC_HINT = 140
    }

    /**
     * Moxy's delegate creates the presenter once through Koin's root scope and keeps it for this
     * view.
     */
    val presenter by moxyPresenter { getKoin().scopeRegistry.rootScope.get<LoginPresenter>() }
    private var navController: NavController? = null
    private var navHostFragment: NavHostFragment? = null
    /**
     * Last known position from the fused location client; stays null when permission is missing or
     * no fix is cached.
     */
    var currentLocation: LatLng? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Lets onDestroy unregister the SMS receiver only if it was registered, since unregistering a
     * receiver that was never registered throws.
     */
    private var receiverRegistered = false

    /**
     * Digits-only number taken from the hint picker.
     */
    var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.init()
        initToolbar()
        // The cast requires auth_host_fragment to be a NavHostFragment; the cached controller is
        // used by onAccept and the SMS receiver.
        navHostFragment = supportFragmentManager.findFragmentById(R.id.auth_host_fragment) as NavHostFragment
        navController = navHostFragment?.navController
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient?.let {
            // With either location permission held, the cached last location is read
            // asynchronously; a null location leaves currentLocation and the city untouched.
            if (hasSomePermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                it.lastLocation.addOnSuccessListener { location: Location? ->
                    location?.let {
                        currentLocation = LatLng(location.latitude, location.longitude)
                        presenter.fillCity(currentLocation)
                    }
                }?.addOnFailureListener { e ->
                    Timber.e("Error trying to get last GPS location")
                    e.printStackTrace()
                }
            } else {
                // Without permission it asks for it and returns, so the hint picker is not
                // launched on this path; the city is filled later from onRequestPermissionsResult.
                checkLocationPermissions()
                return
            }
        }
        // Reached only when permission is already held, so this check requests nothing before the
        // hint picker starts.
        checkLocationPermissions()
        requestHint()

    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = " "
        intent.extras?.let {
            // The up arrow is shown only when the caller passed arg_allow_back_action as true.
            supportActionBar?.setDisplayHomeAsUpEnabled(it.getBoolean("arg_allow_back_action", false))
        }
    }

    private fun requestHint() {
        // Builds a Credentials API client and a phone-number hint request; the picker's result
        // arrives in onActivityResult under RC_HINT.
        val credentialsApiClient = GoogleApiClient.Builder(this)
            .addApi(Auth.CREDENTIALS_API)
            .build()
        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(
            credentialsApiClient, hintRequest
        )
        // A failure to launch the picker is only logged, and login goes on without a hint.
        try {
            startIntentSenderForResult(
                intent.intentSender,
                RC_HINT, null, 0, 0, 0, null
            )
        } catch (e: Exception) {
            Timber.e("in getting Message ${e.localizedMessage}")
        }

    }

    /**
     * Receives the navigation action and the timeout for the next screen. If the activity was
     * opened with back allowed and the action targets a main activity, it returns RESULT_OK to the
     * caller instead of navigating; otherwise it navigates with timeOut under TIMEOUT_KEY and
     * starts listening for the SMS code.
     */
    fun onAccept(action: Int, timeOut: Int) {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val backToActivity =
            ((action == R.id.action_nav_code_to_mainActivityTaxi
                    || action == R.id.action_nav_code_to_mainActivityProvider))
        if (intent.extras?.getBoolean("arg_allow_back_action") == true && backToActivity) {
            UiUtils.hideKeyboard(this, currentFocus)
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            navController?.let { controller ->
                val args = Bundle().apply {
                    putInt(TIMEOUT_KEY, timeOut)
                }
                controller.navigate(action, args)
            }
            startSmsListener()
        }
    }

    /**
     * The receiver is registered only after the retriever starts successfully, and as not exported
     * so other apps cannot send to it; on failure nothing is registered.
     */
    private fun startSmsListener() {
        val client =
            SmsRetriever.getClient(this)
        client.startSmsRetriever()
            .addOnSuccessListener {
                receiverRegistered = true
                ContextCompat.registerReceiver(
                    this,
                    receiver,
                    IntentFilter("auth_broadcast_sms_code"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
            }
    }

    /**
     * Requests permissions only if neither coarse nor fine location is held and the application
     * flag is unset; the flag is set immediately, so a denial is not asked again while the
     * application lives.
     */
    private fun checkLocationPermissions() {
        val app: ClientApp = this.application as ClientApp
        if (!app.hasSomePermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) && !app.locationPermissionsWereRequested
        ) {
            // 5702 is the location permission request code
            ActivityCompat.requestPermissions(
                this, AppConstants.PERMISSION_ARRAY_LOCATION, 5702
            )
            app.locationPermissionsWereRequested = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request is handled, and an empty result array is ignored.
        if (requestCode == 5702) {
            if (grantResults.isEmpty()) {
                return
            }
            // Proceeds if the first or second entry is granted, so [denied, granted] still counts;
            // if neither is, the presenter is given a null location.
            if (!(grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults.size == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            ) {
                presenter.fillCity(null)
            } else {
                // Rechecks the actual permission state before reading the location.
                if (!hasSomePermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    return
                }
                fusedLocationClient?.let {
                    it.lastLocation
                        .addOnSuccessListener { location: Location? ->
                            location?.let { loc: Location ->
                                currentLocation = LatLng(loc.latitude, loc.longitude)
                                presenter.fillCity(currentLocation)
                            }
                        }
                        ?.addOnFailureListener { e ->
                            Timber.e("Error trying to get last GPS location")
                            e.printStackTrace()
                        }
                }
            }
            // Runs after either branch: the keyboard is shown again, and if the host's first child
            // is the phone screen, it refreshes the profile with false.
            UiUtils.showKeyboard(this, currentFocus)
            navHostFragment?.let {
                val fragment = it.childFragmentManager.fragments[0]
                if (fragment is LoginPhoneFragment) {
                    fragment.presenter.refreshProfile(false)
                }
            }
        }
    }

    /**
     * Handles only an accepted hint pick where a credential came back and the phone fragment is
     * current. The id is trimmed and every non-digit run is removed, so "+1 (555) 010-2030"
     * becomes "15550102030", which goes to the fragment and into phone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_HINT && resultCode == Activity.RESULT_OK) {
            val credential: Credential? =
                data?.getParcelableExtra("com.google.android.gms.credentials.Credential")
            navHostFragment?.let {
                val fragment = it.childFragmentManager.fragments[0]
                if (fragment is LoginPhoneFragment
                    && credential != null
                ) {
                    fragment.setPhoneNumber(credential.id.trim().replace("""\D+""".toRegex(), ""))
                    phone = credential.id.trim().replace("""\D+""".toRegex(), "")
                }
            }
        }
    }

    /**
     * When the controller is on nav_code and the broadcast carries sms_code, the code is passed to
     * the host's first child as the code fragment; a null code becomes an empty string.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.let { extras ->
                if (extras.containsKey("sms_code")) {
                    if (navController?.currentDestination?.id == R.id.nav_code) {
                        val fragment = navHostFragment?.childFragmentManager!!
                            .fragments[0] as LoginCodeFragment
                        fragment.fillCode(extras.getString("sms_code") ?: "")
                    }
                }
            }
        }
    }

    /**
     * Loading shows the progress bar and hides the navigation host, and every other state reverses
     * that; a Warning also maps its error message to a string resource shown in a snackbar.
     */
    override fun showScreenState(screenState: ScreenState) {
        findViewById<ProgressBar>(R.id.progress)!!.visibility =
            if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
        findViewById<FragmentContainerView>(R.id.auth_host_fragment)!!.visibility =
            if (screenState is ScreenState.Loading) View.GONE else View.VISIBLE
        if (screenState is ScreenState.Warning) {
            val message = getString(ErrorUtils.getErrorDescription(screenState.errorMessage))
            UiUtils.showSnackBar(message, this)
        }
    }

    /**
     * After the default back handling, the up arrow is enabled unconditionally.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so it behaves like the back key,
            // including re-enabling the arrow.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The keyboard is shown on resume and hidden on pause for whichever view has focus.
     */
    override fun onResume() {
        super.onResume()
        UiUtils.showKeyboard(this, currentFocus)
    }

    override fun onPause() {
        super.onPause()
        UiUtils.hideKeyboard(this, currentFocus)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiverRegistered) {
            unregisterReceiver(receiver)
        }
    }
}
