package com.braderel.pro.data.model.shop

class CartItemPromoInfo(
    var cartId: Long,

    var promoInfoId: String,

    //id кода, который отобразится в заказе
    var codeId: String
) {
    /**
     * Not a constructor argument, so it stays 0 until assigned separately.
     */
    var id: Long = 0
}
