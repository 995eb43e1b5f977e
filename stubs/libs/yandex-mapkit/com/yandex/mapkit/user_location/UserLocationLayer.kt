// A small stand-in for Yandex MapKit's user location layer (com.yandex.android:maps.mobile isn't served from Maven Central here).
package com.yandex.mapkit.user_location

import com.yandex.mapkit.map.MapWindow

class UserLocationLayer internal constructor(val mapWindow: MapWindow) {
    var isVisible = false
}
