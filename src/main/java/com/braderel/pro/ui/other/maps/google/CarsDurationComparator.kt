/*
 * Orders Number values by their toInt() value, so 2.9 equals 2.1.
 */
package com.braderel.pro.ui.other.maps.google

class CarsDurationComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T) = compareValues(
        (o1 as Number).toInt(),
        (o2 as Number).toInt()
    )
}
