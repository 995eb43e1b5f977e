/*
 * Chooses and builds the map fragment for a numeric map type and holds the constants shared by map
 * code. getFragmentMap records the callback and type in companion state, then returns a
 * MapController. Yandex gets FragmentYMap, and the other types get FragmentGMap. GIS and OSM tiles
 * are loaded over HTTP by CustomTileProvider into a Google map.
 */
package com.braderel.pro.ui.other.maps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.ui.other.maps.google.FragmentGMap
import com.braderel.pro.ui.other.maps.yandex.FragmentYMap

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.Pair

import timber.log.Timber

class MapFactory {

    companion object {
        const val MAP_FACTORY_KEY = "map_factory_key"

        const val MAP_TYPE_GOOGLE = 1
        const val MAP_TYPE_GOOGLE_HYBRID = 2
        const val MAP_TYPE_YANDEX = 3
        const val MAP_TYPE_GIS = 4
        const val MAP_TYPE_OSM = 5

        /**
         * Process-wide and mutable. Every getFragmentMap call overwrites it with the requested
         * type, so readers see the most recent request.
         */
        var mapType = MAP_TYPE_GOOGLE

        const val WARNING_MARKER_STYLE_ACCENT = 1
        const val WARNING_MARKER_STYLE_CONTENT = 2

        const val MAP_OBJECT_TYPE_CAR = 1
        const val MAP_OBJECT_TYPE_DOCK = 2
        const val MAP_OBJECT_TYPE_BOAT = 3

        /**
         * Templates whose {x}, {y} and {z} placeholders are filled in by
         * CustomTileProvider.getBitmapFromURL.
         */
        const val TILE_URL_GIS = "https://tile0.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1"
        const val TILE_URL_OSM = "https://a.tile.openstreetmap.org/{z}/{x}/{y}.png"


        const val PROVIDER_ID_PREFIX = "PROVIDER_ID_"
        const val PREFIX_DOCK = "DOCK_"
        const val PREFIX_BOAT = "BOAT_"

        private var callBack:MapFragmentCallback? = null

        /**
         * Hybrid, OSM and GIS pass their own type to FragmentGMap. Any value not matched, for
         * example 0 or 7, builds a Google fragment with MAP_TYPE_GOOGLE. The companion mapType
         * still keeps the value that was passed.
         */
        fun getFragmentMap(mapType: Int, callBack: MapFragmentCallback, offset: Int, showCurrentLocation: Boolean, needDetectionPolygon:Boolean): MapController {
            MapFactory.callBack = callBack
            MapFactory.mapType = mapType

            return when (mapType) {
                MAP_TYPE_YANDEX -> {
                    FragmentYMap.newInstance(callBack, offset, showCurrentLocation, needDetectionPolygon)
                }
                MAP_TYPE_GOOGLE_HYBRID -> {
                    FragmentGMap.newInstance(callBack, mapType, offset, showCurrentLocation, needDetectionPolygon)
                }
                MAP_TYPE_OSM, MAP_TYPE_GIS -> {
                    FragmentGMap.newInstance(callBack, mapType, offset, showCurrentLocation, needDetectionPolygon)
                }
                else -> {
                    FragmentGMap.newInstance(callBack, MAP_TYPE_GOOGLE, offset, showCurrentLocation, needDetectionPolygon)
                }
            }
        }

    }

    /**
     * Every member has a default body, so an implementer overrides only the events it needs.
     * getProviderLogo answers null unless overridden.
     */
    interface MapFragmentCallback {
        fun onMapReady() {}
        fun onDockClicked(dockId: String) {}
        fun onProviderAddressClick(addressId: String) {}
        fun onBoatClicked(boatId: String) {}
        fun onReverseRequest(latLng: LatLng) {}
        fun onPolygonDetect(city: City?) {}
        fun onMarkerPositionReceived(point: Point) {}
        fun onAnchorUpdated(anchor: MapTrackingBehaviour) {}
        fun onReceiveDurations(time: Int) {}
        fun onMapChangedState(reason: Int) {}
        fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>) {}
        fun onMotionAction(action: Int) {}
        fun getProviderLogo(): String? { return null }
    }

    /**
     * Класс создается для вставки в Google map, если используется карта GIS|OSM
     */
    class CustomTileProvider(private val urlStr: String) : TileProvider {

        /**
         * A null bitmap, from a failed request or undecodable data, yields NO_TILE. Otherwise the
         * image is re-encoded as PNG at quality 100 and declared 256 by 256, whatever size was
         * downloaded.
         */
        override fun getTile(x: Int, y: Int, z: Int): Tile {
            val defaultTile = TileProvider.NO_TILE
            val tileUrl = getBitmapFromURL(x, y, z) ?: return defaultTile
            val stream = ByteArrayOutputStream()
            tileUrl.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return Tile(256, 256, stream.toByteArray())
        }


        /**
         * Fills the template with the tile coordinates. For example, x=3, y=5, z=4 on the OSM
         * template gives a URL ending in /4/3/5.png.
         */
        private fun getBitmapFromURL(posX: Int, posY: Int, zoom: Int): Bitmap? {
            val urlResult = urlStr
                .replace("{x}", posX.toString())
                .replace("{y}", posY.toString())
                .replace("{z}", zoom.toString())

            return try {
                val connector = URL(urlResult).openConnection() as HttpURLConnection
                connector.addRequestProperty("Accept", "*/*")
                connector.addRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0"
                )
                connector.useCaches = true
                // The finally block releases the connection whether decoding succeeds or throws.
                try {
                    connector.connect()
                    // decodeStream returns null for data it cannot decode, and that null reaches
                    // getTile.
                    BufferedInputStream(connector.inputStream).use { BitmapFactory.decodeStream(it) }
                } finally {
                    connector.disconnect()
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
                Timber.e("Exception when retrieving bitmap from internet: $exception")
                null
            }
        }
    }
}
