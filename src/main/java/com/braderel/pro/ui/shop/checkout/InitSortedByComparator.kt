package com.braderel.pro.ui.shop.checkout

import com.braderel.pro.data.model.PaymentType

/**
 * Orders the stored payments of the checkout by PaymentType.sort when the screen starts.
 */
class InitSortedByComparator : Comparator<PaymentType> {
    override fun compare(a: PaymentType, b: PaymentType): Int = a.sort.compareTo(b.sort)
}
