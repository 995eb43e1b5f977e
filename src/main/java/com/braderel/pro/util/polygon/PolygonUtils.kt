package com.braderel.pro.util.polygon

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray

object PolygonUtils {

    /**
     * polygonCoordinatesPairs is a JSON array of [longitude, latitude] pairs, as the server sends
     * delivery zones. An empty or unreadable polygon contains nothing.
     */
    fun isLocationExistInPolygon(point: Point, polygonCoordinatesPairs: String): Boolean {
        return try {
            val array = JSONArray(polygonCoordinatesPairs)
            if (array.length() < 3) return false
            val builder = Polygon.Builder()
            for (i in 0 until array.length()) {
                val pair = array.getJSONArray(i)
                builder.addVertex(Point(pair.getDouble(1), pair.getDouble(0)))
            }
            builder.build().contains(point)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The centre of the polygon's bounding box.
     */
    fun getCenterOfPolygon(polygon: List<LatLng>): LatLng {
        val minLat = polygon.minOf { it.latitude }
        val maxLat = polygon.maxOf { it.latitude }
        val minLon = polygon.minOf { it.longitude }
        val maxLon = polygon.maxOf { it.longitude }
        return LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2)
    }
}
