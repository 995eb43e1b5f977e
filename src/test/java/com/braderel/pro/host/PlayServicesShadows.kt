package com.braderel.pro.host

import android.content.Context
import android.os.Bundle
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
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
 * The host's part: on a phone, the Google Maps renderer is a module of the Play services app, which the maps client
 * library loads from that app's package. Robolectric's device has no such package, so the library's loader
 * (maps.internal.zzca in play-services-maps 18.0.x) answers as Play services do when a module is missing:
 * API_UNAVAILABLE. SupportMapFragment then shows its own "unavailable" placeholder instead of a map.
 */
@Implements(className = "com.google.android.gms.maps.internal.zzca")
class ShadowMapsRendererLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun zza(context: Context, renderer: MapsInitializer.Renderer?): Any =
            throw GooglePlayServicesNotAvailableException(ConnectionResult.API_UNAVAILABLE)
    }
}
