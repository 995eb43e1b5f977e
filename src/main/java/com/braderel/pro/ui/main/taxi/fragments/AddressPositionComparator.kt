/*
 * Orders items by their Address position; every item must be an Address, or the cast throws.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.braderel.pro.data.model.Address

class AddressPositionComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as Address).position, (p1 as Address).position)
    }
}
