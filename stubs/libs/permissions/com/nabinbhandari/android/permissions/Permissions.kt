// A small stand-in for com.nabinbhandari.android:permissions, which isn't served from Maven Central here.
// Permissions.check() calls onGranted() at once when everything is granted. Otherwise, from a ComponentActivity,
// it asks through the activity's ActivityResultRegistry (no extra activity, nothing to declare in the manifest)
// and reports onGranted / onDenied / onJustBlocked; permissions already blocked ("don't ask again") go to
// onBlocked(), and unless that returns true a dialog offers the app's settings screen.
package com.nabinbhandari.android.permissions

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

abstract class PermissionHandler {
    abstract fun onGranted()
    /**
     * The body is empty, so a denial that no handler overrides passes silently. The library's
     * default onDenied shows a short "Permission Denied" toast instead.
     */
    open fun onDenied(context: Context?, deniedPermissions: ArrayList<String>?) {}
    /** Return true when the app handles blocked permissions itself; false shows the settings dialog. */
    open fun onBlocked(context: Context?, blockedList: ArrayList<String>?): Boolean = false
    open fun onJustBlocked(context: Context?, justBlockedList: ArrayList<String>?, deniedPermissions: ArrayList<String>?) {
        onDenied(context, deniedPermissions)
    }
}

object Permissions {
    private const val PREFS = "stand_in_permissions_asked"
    private val keys = AtomicInteger()

    class Options {
        internal var settingsText = "Settings"
        internal var settingsDialogTitle = "Permissions Required"
        internal var settingsDialogMessage = "Required permission(s) have been set not to ask again! Please provide them from settings."
        internal var rationaleDialogTitle = "Permissions Required"
        fun setSettingsText(text: String) = apply { settingsText = text }
        fun setSettingsDialogTitle(title: String) = apply { settingsDialogTitle = title }
        fun setSettingsDialogMessage(message: String) = apply { settingsDialogMessage = message }
        fun setRationaleDialogTitle(title: String) = apply { rationaleDialogTitle = title }
    }

    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return handler.onGranted()
        // Any context that is not a ComponentActivity gets onDenied at once, listing every missing
        // permission, and no request is made. The library starts its own activity to ask, so any
        // context works there.
        val activity = context as? ComponentActivity ?: return handler.onDenied(context, ArrayList(missing))
        val opts = options ?: Options()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val asked = prefs.getStringSet("asked", emptySet())!!
        val blocked = missing.filter { it in asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        if (blocked.size == missing.size) {
            if (!handler.onBlocked(context, ArrayList(blocked))) showSettingsDialog(activity, missing, opts, handler)
            return
        }
        val request = {
            prefs.edit().putStringSet("asked", asked + missing).apply()
            launchOnce(activity, ActivityResultContracts.RequestMultiplePermissions(), missing.toTypedArray()) { result ->
                val denied = ArrayList(missing.filter { result[it] != true && !isGranted(activity, it) })
                if (denied.isEmpty()) return@launchOnce handler.onGranted()
                val justBlocked = ArrayList(denied.filter { it !in blocked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
                if (justBlocked.isNotEmpty()) handler.onJustBlocked(activity, justBlocked, denied) else handler.onDenied(activity, denied)
            }
        }
        if (rationale != null && missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity).setTitle(opts.rationaleDialogTitle).setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> request() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> handler.onDenied(activity, ArrayList(missing)) }
                .setOnCancelListener { handler.onDenied(activity, ArrayList(missing)) }
                .show()
        } else request()
    }

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun showSettingsDialog(activity: ComponentActivity, missing: List<String>, opts: Options, handler: PermissionHandler) {
        val recheck = {
            val denied = ArrayList(missing.filter { !isGranted(activity, it) })
            if (denied.isEmpty()) handler.onGranted() else handler.onDenied(activity, denied)
        }
        AlertDialog.Builder(activity).setTitle(opts.settingsDialogTitle).setMessage(opts.settingsDialogMessage)
            .setPositiveButton(opts.settingsText) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                launchOnce(activity, ActivityResultContracts.StartActivityForResult(), intent) { recheck() }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> recheck() }
            .setOnCancelListener { recheck() }
            .show()
    }

    /** Registers a one-shot launcher on the activity's registry, launches it and unregisters after the result. */
    private fun <I, O> launchOnce(activity: ComponentActivity, contract: ActivityResultContract<I, O>, input: I, onResult: (O) -> Unit) {
        var launcher: ActivityResultLauncher<I>? = null
        launcher = activity.activityResultRegistry.register("stand_in_permissions_" + keys.incrementAndGet(), contract) {
            launcher?.unregister()
            onResult(it)
        }
        launcher.launch(input)
    }
}
