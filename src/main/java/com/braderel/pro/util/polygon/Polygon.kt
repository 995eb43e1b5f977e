package com.braderel.pro.util.polygon

/**
 * A closed polygon given by its vertices in order; the last vertex joins the first.
 */
class Polygon private constructor(private val vertices: List<Point>) {

    /**
     * Ray casting: a ray from the point crosses the border an odd number of times when the point
     * is inside.
     */
    fun contains(point: Point): Boolean {
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[j]
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    class Builder {
        private val vertices = mutableListOf<Point>()

        fun addVertex(point: Point): Builder {
            vertices.add(point)
            return this
        }

        /**
         * Throws IllegalStateException with fewer than 3 vertices.
         */
        fun build(): Polygon {
            check(vertices.size >= 3) { "Polygon must have at least 3 vertices" }
            return Polygon(vertices.toList())
        }
    }
}
