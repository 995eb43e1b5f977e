/*
 * Orders cart items ascending by their sort values using compareValues.
 */
package com.braderel.pro.data.repository

import com.braderel.pro.data.model.shop.CartItem

class CartListAsyncSortComparator<T> : Comparator<CartItem> {

    override fun compare(a: CartItem, b: CartItem): Int {
        return compareValues(a.sort, b.sort)
    }

}
