// A small stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which isn't served from Maven Central here.
// It draws no map tiles: it only keeps the camera, the map objects and the listeners the app uses.
package com.yandex.mapkit

import android.content.Context
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.user_location.UserLocationLayer

object MapKitFactory {
    @Volatile private var apiKey: String? = null
    private val instance = MapKit()

    @JvmStatic fun setApiKey(key: String) { apiKey = key }
    @JvmStatic fun initialize(context: Context) { instance.initialized = true }
    @JvmStatic fun getInstance(): MapKit = instance
}

class MapKit internal constructor() {
    internal var initialized = false
    var isStarted = false; private set
    fun onStart() { isStarted = true }
    fun onStop() { isStarted = false }
    fun createUserLocationLayer(mapWindow: MapWindow): UserLocationLayer = UserLocationLayer(mapWindow)
}

class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}

class ScreenPoint(val x: Float, val y: Float)

class ScreenRect(val topLeft: ScreenPoint, val bottomRight: ScreenPoint)
