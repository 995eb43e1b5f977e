/*
 * Converts a promo code network result into a Coupon, turning each missing text field into an
 * empty string and building the list of promo products.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Coupon
import com.braderel.pro.data.model.shop.other.PromoProductInfo
import com.braderel.pro.data.network.response.PromoCodeResult
import com.braderel.pro.data.storage.EntityMapper

class PromoCodeResultToCouponMapper : EntityMapper<PromoCodeResult, Coupon> {
    override fun responseToCached(item: PromoCodeResult): Coupon {
        // periodEnd is scaled by 1000 after conversion to Long, so 1700000000 becomes
        // 1700000000000, and a missing value gives 0.
        return Coupon(
            name = item.name.orEmpty(),
            code = item.code.orEmpty(),
            periodEnd = (item.periodEnd?.toLong() ?: 0L) * 1000,
            statusLabel = item.statusLabel.orEmpty(),
            promoType = item.promoType.orEmpty(),
            value = item.value.orEmpty(),
            productList = productList(item)
        )
    }

    /**
     * A missing product list gives an empty list, so productList is never null.
     */
    private fun productList(item: PromoCodeResult) =
        item.productList?.map { product ->
            PromoProductInfo(
                productId = product.shopItemId,
                image = product.productImage.orEmpty(),
                name = product.productName.orEmpty()
            )
        }.orEmpty()
}
