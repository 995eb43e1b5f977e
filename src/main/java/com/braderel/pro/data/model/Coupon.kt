/*
 * Immutable value describing a coupon: its name, code, end of period, status label, promo type,
 * value and the promo products it covers, with periodEnd defaulting to 0 and productList to an
 * empty list.
 */
package com.braderel.pro.data.model

import com.braderel.pro.data.model.shop.other.PromoProductInfo

data class Coupon(
    val name: String,
    val code: String,
    val periodEnd: Long = 0,
    val statusLabel: String,
    val promoType: String,
    val value: String,
    val productList: List<PromoProductInfo> = listOf()
) {

    override fun toString(): String {
        return "Coupon(name=$name, code=$code, periodEnd=$periodEnd, statusLabel=$statusLabel, promoType=$promoType, value=$value, productList=$productList)"
    }

    /**
     * Compares all seven properties; productList matches only when both lists hold equal
     * PromoProductInfo elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coupon) return false

        if (name != other.name) return false
        if (code != other.code) return false
        if (periodEnd != other.periodEnd) return false
        if (statusLabel != other.statusLabel) return false
        if (promoType != other.promoType) return false
        if (value != other.value) return false
        if (productList != other.productList) return false

        return true
    }

    /**
     * Combines the same seven properties as equals, multiplying by 31 before adding each next
     * hash.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + periodEnd.hashCode()
        result = 31 * result + statusLabel.hashCode()
        result = 31 * result + promoType.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + productList.hashCode()
        return result
    }

}
