package com.braderel.pro.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object AndroidUtils {

    /**
     * Gets system properties
     *
     * @param propName - at then moment using only [isMIUI]
     * @return value of property
     */
    @SuppressLint("PrivateApi")
    private fun getSystemProperty(propName: String): String? {
        // This reads a hidden platform class by reflection. Any failure, including a null result
        // hitting the String cast, is printed and turns into null.
        return try {
            val systemProperties =
                Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)
            // get is static, so the receiver passed to invoke is null.
            getMethod.invoke(null, propName) as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getMarketIntent(packageName: String): Intent {
        // Builds the store listing as an https URL, so any app that handles web links may open it.
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        )
    }

    /**
     * Checks is device is MIUI.
     */
    val isMIUI: Boolean
        get() = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))

    /**
     * Checks is permission to access media location granted
     * @see Manifest.permission.ACCESS_MEDIA_LOCATION
     */
    fun isPermissionGrantedForMediaLocationAccess(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests permission to access to media location
     *
     * @param activity - activity where permission is asking
     */
    fun requestPermissionForAccessMediaLocation(activity: Activity) {
        // Results come back in onRequestPermissionsResult tagged with request code 3350, so the
        // handler must match that value.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION),
            3350
        )
    }

    /**
     * Check is installer app that available
     *
     * @param appName - name of package for check
     * @return - true if installed, otherwise false
     */
    fun isAppAvailable(context: Context, appName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            // Only whether the lookup succeeds matters. On Android 11 and later, packages that
            // aren't visible to this app also raise NameNotFoundException.
            packageManager.getPackageInfo(
                appName,
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /* package names */
    const val APP_PACKAGE_TELEGRAM = "org.telegram.messenger"
    const val APP_PACKAGE_TELEGRAM_X = "org.thunderdog.challegram"
    const val APP_PACKAGE_VIBER = "com.viber.voip"
    const val APP_PACKAGE_WHATSAPP = "com.whatsapp"

}
