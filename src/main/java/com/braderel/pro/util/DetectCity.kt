/*
 * Finds which configured city contains a coordinate. Each city's polygon JSON is rebuilt into a
 * Polygon on every lookup and tested for containment. A city with an empty polygon array matches
 * instead when the point is within 40 km of the city's lat/lon. Cities are checked in list order
 * and the first match wins. A city whose data throws is skipped.
 */
package com.braderel.pro.util

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.util.polygon.Polygon
import org.json.JSONArray

class DetectCity(private val cities: List<City>) {
    private var isLoggingEnabled : Boolean = false

    fun getCity(point: Point) : City? {
        return getCity(point.location)
    }

    fun getCity(latLng: LatLng): City? {
        return getCity(latLng.latitude, latLng.longitude)
    }

    /**
     * Returns null when no city matches. This also happens when every city's polygon text fails to
     * parse.
     */
    fun getCity(lat: Double, lon: Double): City? {
        val location = com.braderel.pro.util.polygon.Point(lat, lon)
        for (city in cities) {
            //in case of exception the FOR doesn't break
            try {
                val polygonArray = JSONArray(city.polygon)
                if (polygonArray.length() > 0) {
                    val builder = Polygon.Builder()

                    for (i in 0 until polygonArray.length()) {
                        val jsonPoint = polygonArray.getJSONArray(i)
                        // Second param of each array point is a latitude
                        // First param of each array point is a longitude
                        builder.addVertex(
                            com.braderel.pro.util.polygon.Point(
                                jsonPoint.getDouble(1),
                                jsonPoint.getDouble(0)
                            )
                        )
                    }
                    if (builder.build().contains(location)) {
                        return city
                    }
                } else {
                    // DistanceGPS.getDistance returns kilometres, so this is a 40 km radius around
                    // the city centre.
                    if (DistanceGPS.getDistance(city.lat, city.lon, lat, lon) < 40) {
                        return city
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers check isCityListEmpty first.
     */
    fun getFirstCity() = cities[0]

    fun isCityListEmpty() = cities.isEmpty()

    override fun toString(): String {
        return "DetectCity(cities=$cities)"
    }
}
