package com.braderel.pro.host

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part, not the app's: a phone has Google Play services, Robolectric's device has none.
 * Every availability check of the Play services client libraries ends here, and answers SUCCESS.
 */
@Implements(GooglePlayServicesUtilLight::class)
class ShadowPlayServicesAvailability {
    companion object {
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
    }
}

/**
 * The host's part: on a phone, Play services answer firebase-messaging's token request (the RPC that
 * Rpc.send makes to the Play services app). Here the device answers it with a push token of its own.
 */
@Implements(Rpc::class)
class ShadowPushTokenRpc {
    @Implementation
    fun send(request: Bundle): Task<Bundle> = Tasks.forResult(Bundle().apply { putString("registration_id", DEVICE_PUSH_TOKEN) })

    companion object {
        const val DEVICE_PUSH_TOKEN = "robolectric-device-push-token"
    }
}

/**
 * The host's part: on a phone, the fused location provider of Play services gives the app the device's position.
 * LocationServices hands out the device's client ([HostLocation.client]) instead of one that binds to Play services.
 */
@Implements(LocationServices::class)
class ShadowFusedLocation {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = HostLocation.client

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = HostLocation.client
    }
}

/**
 * The device's position and its fused location client. As on a phone, the client answers only an app that holds a
 * location permission (else the task fails with SecurityException), gives no fix while the device's location setting
 * is off, and sends requested updates at the request's interval until they are removed.
 */
object HostLocation {
    /** The setting: -Dhost.location=lat,lng. Its default, Tverskaya St 7, lies in city 1 (Moscow) of backend-data.json. */
    val setting: LatLng get() = (System.getProperty("host.location") ?: "55.7585,37.6130").split(',').let { LatLng(it[0].trim().toDouble(), it[1].trim().toDouble()) }

    /** Where the device is. Setting it moves the device: the app's running location requests get the new fix. */
    var fix: LatLng = setting
        set(value) { field = value; updates.toList().forEach { it.deliver() } }

    private val updates = mutableListOf<Updates>()

    /** A new device for each host: at the setting, with no location requests running. */
    fun reset() { updates.toList().forEach { it.stop() }; fix = setting }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun location(): Location? = if (!LocationManagerCompat.isLocationEnabled(app.getSystemService(LocationManager::class.java))) null
        else Location("fused").apply {
            latitude = fix.latitude; longitude = fix.longitude; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    private fun permitted() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }

    /** One running request: the app's callback or listener, fed on its looper (or executor) every interval. */
    private class Updates(val receiver: Any, val request: LocationRequest, val looper: Looper?, val executor: Executor?) {
        private val handler = Handler(looper ?: Looper.getMainLooper())
        private var left = request.maxUpdates
        private val tick = Runnable { deliver(); schedule() }

        fun start() { handler.post(tick) }
        private fun schedule() { if (--left > 0) handler.postDelayed(tick, maxOf(request.intervalMillis, 1_000)) else stop() }
        fun stop() { handler.removeCallbacks(tick); HostLocation.updates.remove(this) }

        fun deliver() {
            val fix = HostLocation.location() ?: return
            val send = Runnable {
                when (receiver) {
                    is LocationCallback -> receiver.onLocationResult(LocationResult.create(listOf(fix)))
                    is LocationListener -> receiver.onLocationChanged(fix)
                }
            }
            if (executor != null) executor.execute(send) else handler.post(send)
        }
    }

    val client: FusedLocationProviderClient = proxy(FusedLocationProviderClient::class.java) { name, a ->
        when {
            name == "removeLocationUpdates" -> { updates.filter { it.receiver == a[0] }.forEach { it.stop() }; Tasks.forResult<Void>(null) }
            (name == "getLastLocation" || name == "getCurrentLocation" || name == "requestLocationUpdates") && !permitted() ->
                Tasks.forException<Any>(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."))
            name == "getLastLocation" || name == "getCurrentLocation" -> Tasks.forResult(location())
            name == "requestLocationUpdates" -> {
                val receiver = a.first { it is LocationCallback || it is LocationListener }!!
                updates.filter { it.receiver == receiver }.forEach { it.stop() }
                Updates(receiver, a[0] as LocationRequest, a.firstOrNull { it is Looper } as Looper?, a.firstOrNull { it is Executor } as Executor?)
                    .also { updates += it }.start()
                Tasks.forResult<Void>(null)
            }
            else -> Tasks.forResult<Void>(null)     // flushLocations, setMockMode, setMockLocation
        }
    }
}
