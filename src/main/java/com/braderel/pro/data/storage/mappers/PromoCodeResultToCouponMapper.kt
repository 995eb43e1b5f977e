package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Coupon
import com.braderel.pro.data.model.shop.other.PromoProductInfo
import com.braderel.pro.data.network.response.PromoCodeResult
import com.braderel.pro.data.storage.EntityMapper

class PromoCodeResultToCouponMapper : EntityMapper<PromoCodeResult, Coupon> {
    /**
     * Converts a promo response into a Coupon; every missing text field becomes an empty string,
     * never null.
     */
    override fun responseToCached(item: PromoCodeResult): Coupon {
        return Coupon(
            name = item.name.orEmpty(),
            code = item.code.orEmpty(),
            expire = (item.periodEnd?.toLong() ?: 0L) * 1000,
            status = item.statusLabel.orEmpty(),
            type = item.promoType.orEmpty(),
            value = item.value.orEmpty(),
            quotas = productList(item)
        )
    }

    /**
     * A missing product list gives an empty list, so quotas is never null.
     */
    private fun productList(item: PromoCodeResult) =
        item.productList?.map { product ->
            PromoProductInfo(
                id = product.shopItemId,
                photo = product.productImage.orEmpty(),
                title = product.productName.orEmpty()
            )
        }.orEmpty()
}
