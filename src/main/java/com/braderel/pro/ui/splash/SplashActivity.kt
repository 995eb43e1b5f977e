/*
 * Runs the launch screen. It reads any incoming dynamic link for order parameters, checks Google
 * Play Services, starts the push-registration service, and waits until the presenter reports that
 * both the city list and the push token are saved. The token arrives through a local broadcast
 * that is received only while the activity is resumed. A 15-second handler timer offers a
 * retry/settings dialog if either item is still missing, and both retry paths restart the timer
 * and the presenter's requests.
 */
package com.braderel.pro.ui.splash

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.braderel.pro.ClientApp
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.OrderExternalParams
import com.braderel.pro.services.RegistrationIntentService
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

import timber.log.Timber

class SplashActivity : MvpLocalizedCompatActivity(R.layout.activity_splash), SplashView {

    /**
     * The presenter comes from the Koin container and is held by Moxy, which routes its SplashView
     * calls to this activity.
     */
    val presenter: SplashPresenter by moxyPresenter {
        getKoin().get()
    }

    /**
     * Assigned only when the activity is the task root, so onResume and onPause register and
     * unregister it only in that case.
     */
    private var registrationReceiver: BroadcastReceiver? = null
    /**
     * Set when the user is sent to connectivity settings, so that onResume restarts loading
     * exactly once on return.
     */
    private var isConnectivityChangesPerformed = false
    private var dialogError: HasNoConnectionDialog? = null
    /**
     * True only after Play Services checked out successfully; while it is false the timeout dialog
     * is suppressed.
     */
    private var isServicesAvailable: Boolean = false
    private var mUpdateDialog: AlertDialog? = null
    private var splashHandler : Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiUtils.hideSystemUI(this)

        // Cutout mode needs API 28, so drawing into the display cutout is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Both calls run before the task-root check, so they still happen for an instance that
        // finishes immediately below.
        handleDeepLink()
        presenter.init()

        // A launcher MAIN intent arriving on a task that already holds other activities closes
        // this splash, leaving the task's existing screen in front.
        if (!isTaskRoot) {
            val intent = getIntent()
            val action = intent.getAction()
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
        } else {
            findViewById<ImageView>(R.id.iv_splash)!!.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_full_splash)!!.visibility = View.VISIBLE

            startPlayServices()

            initHandler()

            // Receives the push token from the registration service
            registrationReceiver = object : BroadcastReceiver() {
                // Saves the token only when the presenter's checkTokenExist allows it. A missing
                // device_token extra is stored as "empty", the same value initHandler treats as no
                // token. It moves on here only if the city list is already saved.
                override fun onReceive(context: Context, intent: Intent) {
                    val extras: Bundle? = intent.extras
                    if (extras != null && presenter.checkTokenExist())
                        try {
                            val token = extras.getString("device_token", "empty")
                            preferencesHelper.saveText("device_token", token)
                            presenter.tokenIsSaved = true
                            if (presenter.cityListIsSaved) {
                                presenter.updatePushTokenRequest(token)
                                nextActivity()
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                }
            }
        }
    }

    /**
     * Only the table_number query parameter is used. For example, ?table_number=12&ref=x yields
     * tableNumber "12" and ignores ref. The built params replace ClientApp.externalParams, and
     * nothing is set when there is no link.
     */
    private fun handleDeepLink() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                if (pendingDynamicLinkData != null) {
                    val deepLink: Uri? = pendingDynamicLinkData.link

                    deepLink?.let {
                        val externalParamsBuilder = OrderExternalParams.Builder()
                        deepLink.queryParameterNames.forEach {
                            if (it == "table_number") {
                                val tableNumber = deepLink.getQueryParameter("table_number") ?: ""
                                externalParamsBuilder.tableNumber(tableNumber)
                            }
                        }
                        (application as ClientApp).externalParams = externalParamsBuilder.build()
                    }
                } else Timber.i("Dynamic Link is null")
            }
            .addOnFailureListener(this) { e -> Timber.w("Dynamic Link error: ${e.message}") }
    }

    /**
     * Removing pending callbacks first means a retry restarts the 15-second window instead of
     * stacking a second timeout.
     */
    private fun initHandler() {
        splashHandler?.removeCallbacksAndMessages(null)
        splashHandler = Handler(Looper.getMainLooper())

        val tokenFromPref : String = preferencesHelper.getText("device_token")
        // "empty" is what the receiver stores when no token came, so any other stored text counts
        // as a saved token.
        presenter.tokenIsSaved = tokenFromPref != "empty"

        // If in 15 seconds the cities and push token don't be load successfully – will be show dialog error
        splashHandler?.postDelayed({
            // Example: if services are available and the city list is saved but no token has
            // arrived after 15 s, the dialog appears. If Play Services is unavailable, it never
            // appears.
            if (isServicesAvailable && !(presenter.cityListIsSaved && presenter.tokenIsSaved)) {
                val stringError = getString(R.string.error_connecting_internet)
                showErrorDialog(stringError)
            }
        }, 15000)
    }

    /**
     * On failure, Google's resolution dialog is shown as non-cancelable and the registration
     * service is not started, so no token broadcast follows.
     */
    private fun startPlayServices() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            val dialog: Dialog? =
                googleApiAvailability.getErrorDialog(this, resultCode, 1)
            dialog?.setCancelable(false)
            dialog?.show()
        } else {
            isServicesAvailable = true
            val intent = Intent(this, RegistrationIntentService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else startService(intent)
        }
    }

    override fun openPlayStorePage() {
        val appPackageName: String = packageName
        val webpageUrl = "https://play.google.com/store/apps/details?id=$appPackageName"
        val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
        var klass = false
        val packageManager: PackageManager = getPackageManager()
        val resolveInfos = packageManager.queryIntentActivities(playStoreIntent, 0)
        for (resolveInfo in resolveInfos) {
            val activityInfo: ActivityInfo = resolveInfo.activityInfo

            if (activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                val component = ComponentName(
                    activityInfo.applicationInfo.packageName,
                    activityInfo.name
                )
                playStoreIntent.addFlags(0)
                playStoreIntent.component = component
                startActivity(playStoreIntent)
                klass = true
                break
            }
        }
        if (!klass)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl)))
    }

    override fun showErrorDialog(message: Int) {
        showErrorDialog(getString(message))
    }

    /**
     * Shows nothing while the update dialog is up, and replaces dialogError only when the current
     * one isn't showing, so repeated timeouts don't stack dialogs.
     */
    private fun showErrorDialog(message: String) {
        if (mUpdateDialog != null && mUpdateDialog?.isShowing!!)
            return

        if (dialogError.isNotShowing()) {
            dialogError = HasNoConnectionDialog(
                message,
                getString(R.string.button_repeat),
                getString(R.string.button_to_settings),
                object : HasNoConnectionDialog.DialogActionListener {
                    override fun onLeftClick() {
                        dialogError?.dialog?.dismiss()
                        initHandler()
                        presenter.startRequests()
                    }

                    // Below Android 10 this opens data roaming settings, and from Android 10 the
                    // internet connectivity panel. The flag makes onResume restart loading when
                    // the user comes back.
                    override fun onRightClick() {
                        dialogError?.dialog?.dismiss()
                        isConnectivityChangesPerformed = true
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                            startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                        else
                            startActivityForResult(
                                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                                5251
                            )
                    }
                })

            dialogError?.isCancelable = false
            dialogError?.show(supportFragmentManager)
        }
    }

    /**
     * The presenter builds the target intent, and finishing keeps the splash out of the back
     * stack.
     */
    override fun nextActivity() {
        val intent = presenter.prepareNextActivity(this)
        intent.addFlags(0)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (isConnectivityChangesPerformed) {
            initHandler()
            presenter.startRequests()
            isConnectivityChangesPerformed = false
        }
        // Registered only while resumed, so a token broadcast sent while the activity is paused is
        // not delivered to this receiver.
        registrationReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                it,
                IntentFilter("registrationComplete")
            )
        }
    }

    override fun onPause() {
        super.onPause()
        registrationReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    /**
     * Back sends the user to the home screen and finishes, cancelling the timeout first so no
     * dialog fires afterwards.
     */
    override fun onBackPressed() {
        splashHandler?.removeCallbacksAndMessages(null)
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the state-loss variant because onDestroy can run after state is saved, where a
        // plain DialogFragment dismiss throws.
        dialogError?.dismissAllowingStateLoss()
        splashHandler?.removeCallbacksAndMessages(null)
    }
}
