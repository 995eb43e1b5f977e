package com.braderel.pro.ui.shop.checkout

import com.braderel.pro.data.model.PaymentType

/**
 * Orders the refreshed payment list, the added card entry included, by PaymentType.sort.
 */
class PaymentSortComparator : Comparator<PaymentType> {
    override fun compare(a: PaymentType, b: PaymentType): Int = a.sort.compareTo(b.sort)
}
