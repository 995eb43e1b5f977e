/*
 * Sets up the process when the app starts. On the first launch it stores a default language and
 * applies it, then plants a debug logger, makes TLSv1.2 the default SSL context, updates the
 * security provider, starts Firebase and then Koin, marks the app as installed and sets the map
 * API key when Yandex maps are enabled. The public fields hold state that screens share through
 * the application object, and they last only as long as the process.
 */
package com.braderel.pro

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import android.os.StrictMode
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.multidex.MultiDexApplication
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.shop.OrderExternalParams
import com.braderel.pro.di.getActivityModules
import com.braderel.pro.di.getAppModules
import com.braderel.pro.ui.other.maps.MapFactory
import com.yandex.mapkit.MapKitFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext

class ClientApp : MultiDexApplication() {
    companion object {
        /**
         * This runs when the class is first loaded, before onCreate. AppCompat therefore allows
         * vector drawables from resources before any activity inflates a layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * This flag and the next are kept only in memory, so they reset to false whenever the process
     * restarts.
     */
    var greetingsScreenWasShown: Boolean = false
    var locationPermissionsWereRequested: Boolean = false
    var externalParams: OrderExternalParams? = null
    val chatUnreadList: MutableList<String> = mutableListOf()

    /**
     * The helper is lazy because SharedPreferences needs a base context, and an Application gets
     * its base context only after construction. An eager initializer would run too early.
     */
    private val preferencesHelper by lazy {
        PreferencesHelper(this)
    }

    override fun onCreate() {
        super.onCreate()

        // getText returns an empty string for a missing key, so this branch runs only while no
        // language is stored. That is normally the first launch.
        if (preferencesHelper.getText("lang").isEmpty()) {
            preferencesHelper.saveText("lang", "ru")
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags("ru")
            // On Android 13+ AppCompat passes this on only through a running activity, and none runs yet.
            if (Build.VERSION.SDK_INT >= 33) getSystemService(LocaleManager::class.java).applicationLocales = appLocale.unwrap() as LocaleList
            else AppCompatDelegate.setApplicationLocales(appLocale)
        }

        // Timber is planted before initializeSSLContext so that the errors logged there reach the
        // debug tree.
        setupTimber()

        initializeSSLContext()

        FirebaseApp.initializeApp(this)

        // startKoin may be called only once per process, and a second call throws.
        startKoin {
            androidContext(this@ClientApp)
            modules(getAppModules() + getActivityModules())
        }

        // setPref stores the string "1". Readers must use isPrefEnabled, not getBoolean.
        preferencesHelper.setPref("PREF_APP_WAS_INSTALLED", true)

        // 3 selects Yandex maps
        if (AppParams.MAPS.contains(MapFactory.MAP_TYPE_YANDEX)) {
            MapKitFactory.setApiKey("YANDEX_MAPKIT_API_KEY")
        }
    }

    /**
     * Both steps only log their failures, so startup continues with the platform's previous SSL
     * defaults or provider.
     */
    private fun initializeSSLContext() {
        try {
            val sslContext = SSLContext.getInstance("TLSv1.2")
            // Passing nulls makes the context use the default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null)
            SSLContext.setDefault(sslContext)
        } catch (e: NoSuchAlgorithmException) {
            Timber.e("NoSuchAlgorithmException when turned on TLSv1.2")
            e.printStackTrace()
        }

        try {
            // Through Google Play services, this updates the security provider in place when it is
            // outdated, and it blocks the calling thread while it does so.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
            Timber.e("GooglePlayServicesRepairableException")
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
            Timber.e("Google Play Services not available when provider installing")
        }
    }

    private fun setupTimber() {
        Timber.plant(Timber.DebugTree())
    }

    /**
     * The policy logs every detected violation, only on the thread that calls this.
     */
    private fun enableStrictMode() {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        )
    }
}
