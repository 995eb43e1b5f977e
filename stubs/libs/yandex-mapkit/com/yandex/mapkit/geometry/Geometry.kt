// A small stand-in for Yandex MapKit's geometry types (com.yandex.android:maps.mobile isn't served from Maven Central here).
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double) {
    override fun toString() = "Point($latitude, $longitude)"
}

class BoundingBox(val southWest: Point, val northEast: Point)

class LinearRing(val points: List<Point>)

class Polygon(val outerRing: LinearRing, val innerRings: List<LinearRing>)

class Polyline(val points: List<Point>)

class PolylineBuilder {
    private val points = ArrayList<Point>()
    fun append(point: Point) { points.add(point) }
    fun build(): Polyline = Polyline(ArrayList(points))
}

/** Grows bounding boxes; a null box adds nothing. */
object BoundingBoxHelper {
    @JvmStatic fun getBounds(point: Point): BoundingBox = BoundingBox(point, point)
    @JvmStatic fun getBounds(box: BoundingBox): BoundingBox = BoundingBox(box.southWest, box.northEast)
    @JvmStatic fun getBounds(polyline: Polyline): BoundingBox? = of(polyline.points)
    @JvmStatic fun getBounds(first: BoundingBox?, second: BoundingBox?): BoundingBox? =
        of(listOfNotNull(first?.southWest, first?.northEast, second?.southWest, second?.northEast))

    private fun of(points: List<Point>): BoundingBox? {
        if (points.isEmpty()) return null
        return BoundingBox(
            Point(points.minOf { it.latitude }, points.minOf { it.longitude }),
            Point(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }
}
